package com.dalmeria.inevent;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Routes alarm broadcasts to InEventAlarmIntent, keeping the device awake until the service
 * starts.
 */
public class InEventAlarmReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        //Cria um componentName que aponta diretamente para o nosso serviço.
    	ComponentName comp = new ComponentName(context.getPackageName(), InEventAlarmIntent.class.getName());

        //Inicializa o IntentService passando apenas o Intent.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O on, background starts are restricted, so the service is started as a
            // foreground service instead.
            context.startForegroundService(intent.setComponent(comp));
        } else {
            startWakefulService(context, (intent.setComponent(comp)));
        }
		setResultCode(Activity.RESULT_OK);
    }
}
