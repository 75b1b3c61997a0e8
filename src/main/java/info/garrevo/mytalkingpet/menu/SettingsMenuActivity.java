/*
 * Builds a settings menu at runtime and reveals it with a staggered slide-in. onCreate sets a
 * left-edge slide as the enter transition, then calls addMenuItem once per entry. Each call
 * inflates a row into the shared menuItems container and attaches a click handler that logs a
 * named analytics event, pulses the row, and opens either the in-app web view or an external
 * viewer. All rows must be added before the first global layout, because animateItemsIn walks the
 * container's children only once, at that moment.
 */
package info.garrevo.mytalkingpet.menu;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.transition.Slide;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.facebook.appevents.AppEventsLogger;

import info.garrevo.mytalkingpet.plus.R;
import info.garrevo.mytalkingpet.shared.MTPWebViewActivity;

public class SettingsMenuActivity extends AppCompatActivity {

    /**
     * Analytics logger created in onCreate. Every click handler reads it, so it must be set before
     * any row can be tapped.
     */
    private AppEventsLogger logger;
    /**
     * Container holding every inflated row. addMenuItem appends to it and animateItemsIn iterates
     * its children, so it is assigned in onCreate before either runs.
     */
    private LinearLayout menuItems;

    /**
     * Inflates one row and sets its label, plus an optional icon and click listener. A null resId
     * keeps whatever icon the layout defines, and a null listener leaves the row without a click
     * handler. Rows appear in the order of the calls.
     */
    private void addMenuItem(String text, Integer resId, View.OnClickListener onClickListener) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the row joins the menu only through the addView call below.
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.view_settings_menu_item, null);

        TextView textView = view.findViewById(R.id.menu_text);
        textView.setText(text);

        if (resId != null) {
            ImageView icon = view.findViewById(R.id.menu_icon);
            icon.setImageResource(resId);
        }

        menuItems.addView(view);

        if (onClickListener != null) {
            view.setOnClickListener(onClickListener);
        }
    }

    /**
     * Opens the app's own web view activity on the given address. textZoom travels as the
     * "intent_text_zoom_pct" extra: 80 for the help pages and 100 for the terms and privacy pages.
     */
    void openWebView(String url, int textZoom) {
        Intent webIntent = new Intent(SettingsMenuActivity.this, MTPWebViewActivity.class);
        webIntent.setData(Uri.parse(url));
        webIntent.putExtra("intent_text_zoom_pct", textZoom);
        startActivity(webIntent);
    }

    /**
     * Hands the address to whichever activity handles ACTION_VIEW, which leaves this app.
     */
    void openExternalLink(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(i);
    }

    /**
     * A 300 ms pulse used as tap feedback. It is started just before navigation and does not delay
     * it.
     */
    void playPulse(View view) {
        YoYo.with(Techniques.Pulse)
                .duration(300)
                .playOn(view);
    }

    /**
     * Hides each row, then schedules its slide-in on the main looper at 200 ms plus 40 ms per
     * index, so row 0 starts at 200 ms, row 1 at 240 ms and row 5 at 400 ms. A row becomes visible
     * only in its animation's start callback, so it never shows at its final position before
     * sliding in.
     */
    void animateItemsIn() {
        for (int i = 0; i < menuItems.getChildCount(); i++) {
            final View item = menuItems.getChildAt(i);
            item.setVisibility(View.INVISIBLE);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    YoYo.with(Techniques.SlideInLeft)
                            .onStart(new YoYo.AnimatorCallback() {
                                @Override
                                public void call(Animator animator) {
                                    item.setVisibility(View.VISIBLE);
                                }
                            })
                            .duration(200)
                            .playOn(item);
                }
            }, 200 + (i * 40));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_menu);

        // This slide moves the whole window in from the left edge, separately from the per-row
        // animation.
        Slide slide = new Slide();
        slide.setSlideEdge(Gravity.LEFT);
        getWindow().setEnterTransition(slide);

        logger = AppEventsLogger.newLogger(this);

        menuItems = findViewById(R.id.menu_items);

        if ("paid".equals("free")) {
            addMenuItem(getString(R.string.settings_menu_manage_subscription), R.drawable.settings_manages_sub, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logger.logEvent("manage_subscription");
                    playPulse(v);
                    openExternalLink("http://play.google.com/store/account/subscriptions");
                }
            });
        }

        addMenuItem(getString(R.string.settings_menu_help_center), R.drawable.settings_help_centre, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logger.logEvent("showHelpCenter");
                playPulse(v);
                openWebView("http://petapp.example/guide/", 80);
            }
        });

        addMenuItem(getString(R.string.settings_menu_tandc), R.drawable.settings_tandc, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logger.logEvent("showTerms");
                playPulse(v);
                openWebView("http://petapp.example/terms/", 100);
            }
        });

        addMenuItem(getString(R.string.settings_menu_privacy), R.drawable.settings_privacy, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logger.logEvent("showPrivacy");
                playPulse(v);
                openWebView("http://petapp.example/privacy/", 100);
            }
        });

        addMenuItem("Facebook", R.drawable.settings_facebook, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logger.logEvent("showFacebook");
                playPulse(v);
                openExternalLink("https://www.facebook.com/ExamplePetApp/");
            }
        });

        addMenuItem("Instagram", R.drawable.settings_instagram, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logger.logEvent("showInstagram");
                playPulse(v);
                openExternalLink("https://www.instagram.com/examplepetapp/");
            }
        });

        addMenuItem("Twitter", R.drawable.settings_twitter, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logger.logEvent("showTwitter");
                playPulse(v);
                openExternalLink("https://twitter.com/ExamplePetApp");
            }
        });

        // The row animation waits for the first global layout so the rows have measured positions.
        // The listener removes itself first, so later layouts do not replay the animation.
        menuItems.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                menuItems.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                animateItemsIn();
            }
        });
    }
}
