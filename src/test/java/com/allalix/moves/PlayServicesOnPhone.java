/*
 * Registers two packages in Robolectric's package manager so that Play services availability
 * checks find them installed, enabled, at the client library's own version code, and signed with a
 * certificate read at runtime from the Play services library's classes. install builds one
 * Signature first, then builds a PackageInfo for each package name and hands it to the shadow
 * package manager.
 */
package com.allalix.moves;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.google.android.gms.common.GooglePlayServicesUtilLight;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test host set-up: a phone with the Play Store and Play services installed, as the screens that
 * check GooglePlayServicesUtil.isGooglePlayServicesAvailable expect. Both packages carry the
 * first certificate that Play services' own signature check accepts.
 */
public final class PlayServicesOnPhone {

    private PlayServicesOnPhone() {}

    public static void install(Context context) throws Exception {
        // The certificate bytes are read by reflection: a private static array field is made
        // accessible and its element at index 0 is taken, with null as the receiver because the
        // field is static.
        Class<?> certificates = Class.forName("com.google.android.gms.common.zzh");
        Field field = certificates.getDeclaredField("zzx");
        field.setAccessible(true);
        Object first = Array.get(field.get(null), 0);
        Method bytes = Class.forName("com.google.android.gms.common.zze").getDeclaredMethod("getBytes");
        bytes.setAccessible(true);
        // Both packages get this same Signature, built from the bytes returned by the reflected
        // getBytes call.
        Signature signature = new Signature((byte[]) bytes.invoke(first));
        for (String name : new String[] {"com.android.vending", "com.google.android.gms"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            // The installed version equals the version constant the client library was built with,
            // so a version comparison in the check sees matching numbers.
            info.versionCode = GooglePlayServicesUtilLight.GOOGLE_PLAY_SERVICES_VERSION_CODE;
            info.signatures = new Signature[] {signature};
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            info.applicationInfo.enabled = true;
            shadowOf(context.getPackageManager()).installPackage(info);
        }
    }
}
