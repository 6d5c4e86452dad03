/*
 * Checks AppUtils' two query helpers by comparing each rewritten URI string with the expected one.
 */
package com.lorvinor.lite;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The query rules the web links rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    @Test
    public void defaultParamsOverwritePlatformAndVersionAddMissingOnesAndKeepFirstValues() {
        // platform and an existing app_version are overwritten, a repeated key keeps only its
        // first value, and an existing dsw is kept as is.
        assertEquals("https://h/p?platform=olalite&app_version=1.0&a=1&dsw=no",
                AppUtils.addDefaultQueryParams(Uri.parse("https://h/p?platform=web&app_version=0&a=1&a=2&dsw=no")).toString());
        // With no query at all, only platform and dsw=yes are added; no app_version appears.
        assertEquals("https://h/p?platform=olalite&dsw=yes", AppUtils.addDefaultQueryParams(Uri.parse("https://h/p")).toString());
    }

    @Test
    public void addedParamOverwritesPlatformOnlyAndIsAppended() {
        assertEquals("https://h/p?platform=olalite&app_version=0&k=v",
                AppUtils.addQueryParam(Uri.parse("https://h/p?platform=web&app_version=0"), "k", "v").toString());
    }
}
