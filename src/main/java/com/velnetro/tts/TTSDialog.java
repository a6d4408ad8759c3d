/*
 * Dialog that tells the user why speech is unavailable and offers three ways out. onCreate loads
 * the dialog_tts_alert layout, puts the error tip after a fixed prefix in the title, and attaches
 * click handlers to three buttons. One opens the system TTS settings, one shows a toast and hands
 * a download link to whatever app views it, and one closes the dialog. The plugin only creates it
 * on the UI thread, which the Dialog calls require.
 */
package com.velnetro.tts;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class TTSDialog extends Dialog {
     final String tip  ;
    public TTSDialog(Context context, String tip) {
        super(context);
        this.tip=tip;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_tts_alert);
        TextView tv_title=findViewById(R.id.tv_title_tts_dialog);
        // tip comes from the engine's failure message, so the title shows a different reason for
        // each failure.
        tv_title.setText("语音播报引擎错误:"+tip);

        View btn_tts_go_setting=findViewById(R.id.btn_tts_go_setting);
        btn_tts_go_setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The system TTS settings action; FLAG_ACTIVITY_NEW_TASK lets this start from a
                // Context that need not be an Activity.
                intent.setAction("com.android.settings.TTS_SETTINGS");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            }
        });
        TextView btn_tts_download_install=findViewById(R.id.btn_tts_download_install);
        btn_tts_download_install.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getContext(),"开始下载",Toast.LENGTH_LONG).show();

                String url="https://downloads.example/mobile-dev/download/VoiceNote_1322.apk";
                Uri uri=   Uri.parse(url);
                // ACTION_VIEW with an http URI lets the system pick the app that opens the link,
                // and the dialog stays open behind it.
                Intent intent =new Intent(Intent.ACTION_VIEW,uri);
                getContext().startActivity(intent);
            }
        });
        TextView btn_ok_tts_dialog=findViewById(R.id.btn_ok_tts_dialog);
        btn_ok_tts_dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              dismiss();
            }
        });
    }
}
