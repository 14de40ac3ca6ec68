// Stand-in for the login/pay SDK's BRApplication (sign-in and billing are not rebuilt here): a plain Application.
package com.brsdk.android;

import android.app.Application;

public class BRApplication extends Application {
}
