// Stand-in for the GCM client library's base intent service. The push service (here GcmHelper)
// starts it with intents: "com.google.android.c2dm.intent.REGISTRATION" carries a
// "registration_id", which is stored and handed to a(context, id), or an "error", handed to a(id)
// when it is SERVICE_NOT_AVAILABLE (recoverable) and to b(id) otherwise;
// "com.google.android.c2dm.intent.RECEIVE" carries a message, handed to onMessage.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import unnamed.GcmHelper;

public abstract class GCMBaseIntentService extends IntentService {
    protected GCMBaseIntentService() {
        super("GCMIntentService");
    }

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void a(Context context, String registrationId);

    protected abstract boolean a(String errorId);

    protected abstract void b(String errorId);

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        if (GcmHelper.REGISTRATION.equals(intent.getAction())) {
            String registrationId = intent.getStringExtra("registration_id");
            String error = intent.getStringExtra("error");
            if (registrationId != null) {
                GcmHelper.setRegistrationId(this, registrationId);
                a(this, registrationId);
            } else if ("SERVICE_NOT_AVAILABLE".equals(error)) {
                // The boolean from a(errorId) is ignored here. The GCM library schedules a retry
                // with backoff when its recoverable-error callback returns true.
                a(error);
            } else if (error != null) {
                b(error);
            }
        } else if (GcmHelper.RECEIVE.equals(intent.getAction())) {
            onMessage(this, intent);
        }
    }
}
