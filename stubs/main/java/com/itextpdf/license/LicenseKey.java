/*
 * Stand-in for the iText licence key loader, which no public registry serves. It knows no key and
 * always refuses, so every licence load in the app fails as it would without a licence file;
 * iText 5 itself then runs unlicensed.
 */
package com.itextpdf.license;

import java.io.InputStream;

public class LicenseKey {

    public static void loadLicenseFile(InputStream licenseFile) {
        throw new IllegalStateException("No licence key is accepted");
    }
}
