package com.dalletro.prayer_times.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocaleHelperTest {

    @Test
    public void chosenLanguageReachesTheResourcesOfTheWrappedContext() {
        Context context = RuntimeEnvironment.getApplication();
        LocaleHelper.setLanguage(context, "ar");

        Configuration config = LocaleHelper.applyLocale(context).getResources().getConfiguration();
        assertEquals("ar", LocaleHelper.getLanguage(context));
        assertEquals("ar", config.getLocales().get(0).getLanguage());
        assertEquals(View.LAYOUT_DIRECTION_RTL, config.getLayoutDirection());
    }
}
