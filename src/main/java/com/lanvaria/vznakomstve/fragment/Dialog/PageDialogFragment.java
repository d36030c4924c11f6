/*
 * Shows a server-provided information page either inside the app or in an external viewer. In the
 * dialog form, the alias from the arguments is sent to the user API, the returned HTML body is
 * wrapped in a fixed page with inline CSS, and loaded into a WebView under a toolbar whose back
 * button dismisses. The static openPage helpers choose between showing this fragment and starting
 * an ACTION_VIEW intent for a language-specific web address, logging any failure instead of
 * throwing.
 */
package com.lanvaria.vznakomstve.fragment.Dialog;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.lanvaria.vznakomstve.App;
import com.lanvaria.vznakomstve.R;
import com.lanvaria.vznakomstve.utils.callback.RetryCallback;
import com.lanvaria.vznakomstve.utils.helper.Helper;
import com.lanvaria.vznakomstve.utils.helper.NetHelper;

import java.io.IOException;

public class PageDialogFragment extends DialogFragment {
    private String mAlias;

    public static PageDialogFragment newInstance(String alias) {
        Bundle args = new Bundle();
        args.putString("alias", alias);
        PageDialogFragment fragment = new PageDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full-screen style without an action bar; the layout's toolbar provides the title and
        // back navigation.
        setStyle(STYLE_NORMAL, R.style.MyTheme_App_NoActionBar);
        if (getArguments() != null) {
            mAlias = getArguments().getString("alias");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.dialog_page, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_information);
        toolbar.setNavigationOnClickListener(v -> {
            try {
                dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // The request is sent every time the view is created, so recreating the view fetches the
        // page again.
        NetHelper.getUserApi().getPage(mAlias)
                .enqueue(new RetryCallback<>(getActivity(), body -> {
                    try {
                        // The CSS fixes grey text and font sizes for the tags the page uses;
                        // body.string() reads the whole response and can throw IOException, which
                        // leaves the WebView empty.
                        String html = "<html><head><meta charset=\"utf-8\"><style>"
                                + "*{color:rgb(102,102,102)}"
                                + "p,a,li,ol {font-size:14px;margin-top:0;}"
                                + "h1 {font-size:22px;}"
                                + "h2 {font-size:18px;margin-bottom:2;}"
                                + "h3 {font-size:16px;margin-bottom:2;}"
                                + "ul {padding-left:20px}"
                                + "li {margin-bottom:5px;}"
                                + "</style></head><body>"
                                + body.string()
                                + "</body></html>";
                        WebView webView = view.findViewById(R.id.html);
                        // The page is loaded as it is, so "%" and "#" in it are text, not URL
                        // syntax; the charset keeps non-ASCII text intact.
                        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
                        // Returning true consumes long presses, so the WebView's own long-press
                        // handling does not run.
                        webView.setOnLongClickListener(v -> true);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }));
    }

    @Override
    public int getTheme() {
        // The dialog window is built with this theme, which takes the place of the theme passed to
        // setStyle.
        return R.style.MyTheme_App_NoActionBar_Anim;
    }

    public static void openPage(AppCompatActivity activity, String alias) {
        // Dialog form is the default.
        openPage(activity, alias, true);
    }

    public static void openPage(AppCompatActivity activity, String alias, Boolean inDialog) {
        try {
            // A null inDialog fails on unboxing; the NullPointerException is caught and logged
            // like any other failure.
            if (inDialog) {
                // showNow commits at once and throws IllegalStateException once the activity's
                // state is saved; that ends up in the log instead of crashing.
                PageDialogFragment.newInstance(alias).showNow(activity.getSupportFragmentManager(), "page");
            } else {
                // Without an app able to handle the link, startActivity throws and the failure is
                // logged.
                activity.startActivity(getPageIntentByAlias(alias));
            }
        }  catch (Exception e) {
            Helper.logException(e, true);
        }
    }

    public static void openPage(Fragment fragment, String alias) {
        openPage(fragment, alias, true);
    }

    public static void openPage(Fragment fragment, String alias, Boolean inDialog) {
        try {
            if (inDialog) {
                // The child fragment manager ties the dialog's lifetime to the calling fragment.
                PageDialogFragment.newInstance(alias).showNow(fragment.getChildFragmentManager(), "page");
            } else {
                fragment.startActivity(getPageIntentByAlias(alias));
            }
        }  catch (Exception e) {
            Helper.logException(e, true);
        }
    }

    private static Intent getPageIntentByAlias(String alias) {
        // Russian uses the plain page name, other languages add a suffix: alias "rules" gives
        // "rules.html" for "ru" and "rules-en.html" for "en".
        String postfix = App.getLang().equals("ru") ? ".html" : "-" + App.getLang() + ".html";
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://site.example/" + alias + postfix));
    }
}
