/*
 * Shared constants for the TTS code: STATE_* values describe playback stages, and STATUS_* values
 * describe engine availability, with 0 meaning usable and negative values meaning failures.
 * hasAvailableEngine checks whether either of the two listed engine packages is installed.
 */
package com.velnetro.tts;

import android.annotation.SuppressLint;
import android.speech.tts.TextToSpeech;

import java.util.List;

public class IPlayer {
    static final String PACKAGE_XUNFEI = "com.iflytek.vflynote";
    static final String PACKAGE_XUNFEI_PLUS = "com.iflytek.speechcloud";

    /**
     * 空闲状态
     */
    static final int STATE_IDLE = 0;
    /**
     * 正在准备中
     */
    static final int STATE_PREPARING = 1;
    /**
     * 准备完成,开始播放
     */
    static final int STATE_READY = 2;
    /**
     * 正在播放
     */
    static final int STATE_PLAYING = 3;
    /**
     * 暂停播放
     */
    static final int STATE_PAUSE = 4;


    /**
     * 播放结束
     */

    static final int STATE_END = 5;
    /**
     * 当前播放引擎禁用
     */
    static final int STATUS_DISABLE = -1;
    /**
     * 当前播放引擎禁用
     */
    static final int STATUS_DISABLE_UNINSTALL = -2;
    /**
     * 已安装讯飞引擎，但未设置为默认引擎
     */
    static final int STATUS_INSTALLED_NOT_DEFAULT = -3;

    /**
     * 当前引擎可用
     */
    static final int STATUS_ENABLE = 0;

    /**
     * Returns true at the first installed engine whose name equals either package and false on an
     * empty list or no match; TtsEngine uses it to tell an installed but non-default engine apart
     * from a missing one.
     */
    static boolean hasAvailableEngine(TextToSpeech tts) {
        @SuppressLint("WrongConstant") List<TextToSpeech.EngineInfo> engineInfos = tts.getEngines();
        boolean find = false;
        for (TextToSpeech.EngineInfo info : engineInfos) {
            if (PACKAGE_XUNFEI.equals(info.name) || PACKAGE_XUNFEI_PLUS.equals(info.name)) {
                find = true;
                break;
            }
        }
        return find;
    }


}
