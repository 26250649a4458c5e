package com.fenmeno.cycling.service;

import android.app.Activity;

import com.fenmeno.cycling.MainActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

/** The Nordic DFU service that firmware updates run in; a tap on its notification opens the app. */
public class DfuService extends DfuBaseService {
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return MainActivity.class;
    }
}
