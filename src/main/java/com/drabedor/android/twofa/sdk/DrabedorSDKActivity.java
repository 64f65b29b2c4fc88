/*
 * Hosts the SDK layout and forwards lifecycle events, state saving, back presses and
 * activityAction commands to an SdkFlowHelper held as a FlowListener. After onDestroy the helper
 * reference is cleared, so back presses finish the activity and commands return null.
 */
package com.drabedor.android.twofa.sdk;

import android.os.Bundle;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.drabedor.android.twofa.R;

import branotia.ActivityActionHandler;
import branotia.FlowListener;
import branotia.SdkFlowHelper;

public class DrabedorSDKActivity extends AppCompatActivity implements ActivityActionHandler {
    private FlowListener helperListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_drabedor_sdk);

        // The helper is created and started before the back callback is registered, so the
        // callback always finds it during normal use.
        helperListener=new SdkFlowHelper();
        helperListener.onCreate(this,savedInstanceState);

        getOnBackPressedDispatcher().addCallback(this, backPressCallback);


    }

    private final OnBackPressedCallback backPressCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            // The helper decides what back does; the activity finishes on its own only once the
            // helper is gone.
            if (helperListener != null) helperListener.onBackPressed();
            else finish();
        }
    };

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        if (helperListener != null)helperListener.onSaveInstanceState(outState);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(helperListener!=null) helperListener.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Passing 0 for both animations turns off the transition animation when the activity is
        // paused.
        overridePendingTransition(0, 0);
        if(helperListener!=null) helperListener.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The reference is cleared after the helper's onDestroy, so later callbacks take the
        // fallback paths.
        if(helperListener!=null) {
            helperListener.onDestroy();
            helperListener = null;
        }
    }

    @Override
    public Object activityAction(int action, Object data) {
        if(helperListener!=null) return helperListener.onCommand(action,data);
        return null;
    }
}
