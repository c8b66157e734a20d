package com.priravik.priravik.feature.core;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;

import analytics.ScreenInfo;
import app.dialog.AlertDialogFragment;
import app.model.PushMessage;
import app.repository.LocalDataSource;
import app.remoteconfig.GetIntRemoteConfigUseCase;

/**
 * Base of the app's screens: the toolbar, snackbars and messages, a progress overlay, push
 * messages kept for the screen, and the location settings. Written in Java so that Kotlin
 * subclasses reach the toolbar both as {@code toolbar} and through {@code getToolbar()}.
 */
public abstract class BaseActivity extends BaseActivity2 {

    public static final int RESOLUTION_REQUEST_CODE = 1001;

    public static final int LOCATION_PERMISSION_REQUEST_CODE = 1002;

    @LayoutRes
    private final int layoutId;

    @Nullable
    private Toolbar toolbar;

    @Nullable
    private PushMessage pushMessage;

    @Nullable
    private PushMessage chatPushMessage;

    @Nullable
    private Snackbar snackbar;

    @Nullable
    private View progressView;

    private GetIntRemoteConfigUseCase intRemoteConfig;

    private boolean notifyOnStart = true;

    /** Whether the screen reloads its data when the server connection comes back. */
    private boolean refreshOnConnect = true;

    public BaseActivity() {
        this(0);
    }

    public BaseActivity(@LayoutRes int layoutId) {
        this.layoutId = layoutId;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (layoutId != 0) {
            setContentViewSafely(layoutId);
        }
    }

    // ---- injected ----

    public GetIntRemoteConfigUseCase getIntRemoteConfig() {
        return intRemoteConfig;
    }

    @javax.inject.Inject
    public void setIntRemoteConfig(GetIntRemoteConfigUseCase intRemoteConfig) {
        this.intRemoteConfig = intRemoteConfig;
    }

    public LocalDataSource getNewLocalDataSource() {
        return getMNewLocalDataSource();
    }

    @Nullable
    public Context getHostContext() {
        return isAlive() ? this : null;
    }

    public boolean getNotifyOnStart() {
        return notifyOnStart;
    }

    @Override
    public void setNotifyOnStart(boolean notify) {
        notifyOnStart = notify;
        super.setNotifyOnStart(notify);
    }

    public boolean getRefreshOnConnect() {
        return refreshOnConnect;
    }

    public void setRefreshOnConnect(boolean refreshOnConnect) {
        this.refreshOnConnect = refreshOnConnect;
    }

    @Override
    public void onSyncRequested() {
        if (refreshOnConnect) {
            onRefreshRequested();
        }
    }

    /** Reloads the screen's data; called when the connection comes back. */
    public void onRefreshRequested() {
    }

    // ---- screen hooks, called by the subclasses themselves ----

    public void initViews() {
        if (toolbar == null) {
            int id = getResources().getIdentifier("tool_bar", "id", getPackageName());
            View view = id != 0 ? findViewById(id) : null;
            if (view instanceof Toolbar) {
                toolbar = (Toolbar) view;
            }
        }
    }

    public void setupViews() {
    }

    public void setupObservers() {
    }

    /** Sets the screen's content; false when it could not be shown and the screen should stop. */
    public boolean setupContentView(@NonNull View view) {
        return setContentViewSafely(view);
    }

    public void bindClickListeners() {
    }

    public void setViewListeners() {
    }

    public void displayContent() {
    }

    @NonNull
    public ScreenInfo getAnalyticsScreen() {
        return new ScreenInfo(getClass().getSimpleName());
    }

    @NonNull
    @Override
    public ScreenInfo getSession() {
        return getAnalyticsScreen();
    }

    // ---- toolbar ----

    @Nullable
    public Toolbar getToolbar() {
        return toolbar;
    }

    public void setToolbar(@Nullable Toolbar toolbar) {
        this.toolbar = toolbar;
    }

    public void initToolbar(@Nullable Toolbar toolbar) {
        setToolbar(toolbar);
    }

    public void setToolbarVisible(boolean visible) {
        if (toolbar != null) {
            toolbar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setToolbarTitle(@Nullable CharSequence text) {
        if (toolbar != null) {
            toolbar.setTitle(text);
        } else {
            setTitle(text);
        }
    }

    public int getToolbarHeight() {
        return toolbar != null ? toolbar.getMeasuredHeight() : 0;
    }

    // ---- snackbars and messages ----

    @Nullable
    public Snackbar getSnackbar() {
        return snackbar;
    }

    public void setSnackbar(@Nullable Snackbar snackbar) {
        this.snackbar = snackbar;
    }

    /** A snackbar over the content, or null when there is nothing to show or nowhere to show it. */
    @Nullable
    public Snackbar makeSnackbar(@Nullable String message, int duration) {
        return createSnackbar(message, duration);
    }

    /** Builds the snackbar makeSnackbar hands out; screens override either to anchor it elsewhere. */
    @Nullable
    public Snackbar createSnackbar(@Nullable String message, int duration) {
        View content = findViewById(android.R.id.content);
        if (content == null || message == null || message.trim().isEmpty()) {
            return null;
        }
        try {
            return Snackbar.make(content, message, duration);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Nullable
    public Snackbar showSnackbar(@Nullable String message, int duration) {
        Snackbar made = makeSnackbar(message, duration);
        if (made != null) {
            made.show();
        }
        return made;
    }

    @Nullable
    public Snackbar showSnack(@Nullable String message, int duration) {
        return showSnackbar(message, duration);
    }

    @Nullable
    public Snackbar showSnack(@Nullable String message) {
        return showSnackbar(message, Snackbar.LENGTH_LONG);
    }

    /** The fragment tag the screens' dialogs are shown under. */
    @NonNull
    public static String dialogTag() {
        return "base_activity_dialog";
    }

    /** The languages offered here: the current city's list, or the built-in one without it. */
    @NonNull
    public LanguageSettings languageSettings() {
        java.util.List<app.model.AppLanguage> languages = null;
        try {
            app.model.LocationConfig config = getSettingsInteractor().currentSettings();
            if (config != null) languages = config.getLanguages();
        } catch (RuntimeException ignored) {
            // settingsInteractor is not injected yet
        }
        if (languages == null || languages.isEmpty()) languages = app.model.AppLanguage.defaults;
        return new LanguageSettings(languages);
    }

    public void showMessage(@Nullable String text, boolean forceMessage) {
        if (!forceMessage && !isStarted()) {
            return;
        }
        snackbar = showSnackbar(text, Snackbar.LENGTH_LONG);
    }

    public void showMessage(@Nullable String text) {
        showMessage(text, false);
    }

    /**
     * A dialog with a title, message and up to three buttons; its callbacks go to [context] when
     * that is an {@link AlertDialogFragment.Listener}, with [listenerId] to tell dialogs apart.
     */
    @NonNull
    public AlertDialogFragment createDialogSimple(@Nullable Context context, @Nullable CharSequence title,
            @Nullable CharSequence message, boolean cancelable, @Nullable String positive,
            @Nullable String negative, @Nullable String neutral, int listenerId) {
        AlertDialogFragment.Listener listener =
                context instanceof AlertDialogFragment.Listener ? (AlertDialogFragment.Listener) context : null;
        return AlertDialogFragment.Factory.newInstance(listener, null, null, title, message, positive, negative,
                neutral, cancelable, listenerId);
    }

    // ---- progress ----

    public void showLoader() {
        if (progressView != null) {
            progressView.setVisibility(View.VISIBLE);
            return;
        }
        View content = findViewById(android.R.id.content);
        if (!(content instanceof ViewGroup)) {
            return;
        }
        FrameLayout overlay = new FrameLayout(this);
        overlay.setClickable(true);
        ProgressBar bar = new ProgressBar(this);
        overlay.addView(bar, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        ((ViewGroup) content).addView(overlay, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        progressView = overlay;
    }

    public void hideLoader() {
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
    }

    public void hideProgress() {
        hideLoader();
    }

    // ---- push messages ----

    @Nullable
    public PushMessage getPushMessage() {
        return pushMessage;
    }

    public void setPushMessage(@Nullable PushMessage pushMessage) {
        this.pushMessage = pushMessage;
    }

    @Nullable
    public PushMessage getChatPushMessage() {
        return chatPushMessage;
    }

    public void setChatPushMessage(@Nullable PushMessage chatPushMessage) {
        this.chatPushMessage = chatPushMessage;
    }

    /** Shows the push message kept for this screen, if any, while the screen is started. */
    public void showPushMessages() {
        PushMessage message = pushMessage != null ? pushMessage : chatPushMessage;
        if (message == null || !isStarted()) {
            return;
        }
        snackbar = showSnackbar(message.getText(), Snackbar.LENGTH_LONG);
    }

    public void hidePushDialog() {
        if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }
    }

    // ---- location ----

    /** True when location permission is granted; when it is not and request is set, asks for it. */
    public boolean checkLocationPermission(boolean request) {
        boolean granted = app.notification.UiUtils.hasLocationPermission(this);
        if (!granted && request) {
            androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION
            }, LOCATION_PERMISSION_REQUEST_CODE);
        }
        return granted;
    }

    public boolean checkLocationPermissions() {
        return checkLocationPermission(true);
    }

    public void openLocationSettings() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    @Override
    protected void onStop() {
        hidePushDialog();
        super.onStop();
    }
}
