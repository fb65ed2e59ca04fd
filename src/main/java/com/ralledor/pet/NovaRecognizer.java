package com.ralledor.pet;

import android.content.Intent;
import android.os.RemoteException;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;

/** 语音助手配置里必须挂的识别服务：噜噜自己不做语音识别，来了请求就直说没听懂。 */
public class NovaRecognizer extends RecognitionService {

    @Override protected void onStartListening(Intent recognizerIntent, Callback listener) {
        // The assistant entry only opens TalkActivity; spoken input goes through the system's own
        // recognizer, so a request here ends at once with "no match".
        try { listener.error(SpeechRecognizer.ERROR_NO_MATCH); } catch (RemoteException ignored) {}
    }

    @Override protected void onCancel(Callback listener) {}

    @Override protected void onStopListening(Callback listener) {}
}
