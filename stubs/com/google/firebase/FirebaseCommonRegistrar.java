package com.google.firebase;

// Stands in for Firebase's FirebaseCommonRegistrar: an installer name made safe for a version value.
public final class FirebaseCommonRegistrar {

    public static String a(String installerPackageName) {
        return installerPackageName.replace(' ', '_').replace('/', '_');
    }

}
