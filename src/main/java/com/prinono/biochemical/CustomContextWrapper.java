/*
 * Builds a context whose resources use the app's chosen language. The choice is read from the
 * "config" preferences under "language". When it is absent, the system language is mapped to an
 * app code and saved, so later calls reuse it. The code becomes a Locale through
 * Language.getLocale. On Android N and later it is applied through a new configuration context; on
 * earlier versions the resources are updated in place.
 */
package com.prinono.biochemical;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import com.prinono.biochemical.utils.Language;

import java.util.Locale;

@SuppressWarnings("deprecation")
public class CustomContextWrapper extends ContextWrapper {
    public CustomContextWrapper(Context base) {
        super(base);
    }

    public static ContextWrapper wrap(Context context) {
        SharedPreferences sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        // 获取当前系统语言，并转换为程序内置的语言类型
        int lang = sp.getInt("language", 99);
        if (lang == 99) {
            switch (context.getResources().getConfiguration().locale.getLanguage()) {
                case "zh":
                    lang = 0;
                    break;
                case "en":
                    lang = 1;
                    break;
                case "fr":
                    lang = 2;
                    break;
                case "tr":
                    lang = 4;
                    break;
                case "pt":
                    lang = 5;
                    break;
                case "es":
                    lang = 6;
                    break;
                case "it":
                    lang = 8;
                    break;
                case "de":
                    lang = 9;
                    break;
                case "pl":
                    lang = 10;
                    break;
                // Any unlisted system language falls back to 1, the same code as English; codes 3
                // and 7 are never produced here.
                default:
                    lang = 1;
                    break;

            }
            System.out.println("当前系统语言--------："+context.getResources().getConfiguration().locale.getLanguage());

        }
        // Written even when the value came from preferences, in which case the stored value stays
        // the same.
        sp.edit().putInt("language", lang).apply();


        Locale locale=Language.getLocale(lang);

        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        // From Android N the locale list also becomes the process default and a new context is
        // created. Before that, the shared resources are changed in place, which affects the
        // original context as well.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.setLocale(locale);
            LocaleList localeList = new LocaleList(locale);
            LocaleList.setDefault(localeList);
            configuration.setLocales(localeList);
            context = context.createConfigurationContext(configuration);
        } else {
            configuration.locale = locale;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        return new ContextWrapper(context);
    }
}
