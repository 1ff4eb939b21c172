/*
 * Runs a foreground service that draws two overlay windows, a small bubble and a bottom panel, and
 * connects the user's requests to an AutomationCoordinator whose progress comes back through the
 * Listener callbacks. onCreate builds the windows and the coordinator only when access and the
 * overlay permission hold, and the started flag guards onStartCommand and onDestroy. Text, voice
 * and welcome prompts go through send(), which records the user turn in ConversationHistory, saves
 * it to preferences and starts the coordinator. Each callback updates the status line,
 * DeviceActionProgress or lastAction, and updateBubble then recomputes the bubble's phase, width
 * and lines. showPanel shows one of the two windows and hides the other, and media picker results
 * arrive as start commands.
 */
package com.almetor.sharkagent;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * The floating Shark: a bubble that shows the running task and a panel with the conversation,
 * drawn over other apps. It runs only for a member with access and the overlay permission.
 */
public final class SharkOverlayService extends Service implements AutomationCoordinator.Listener {
    /**
     * Notification channel id; the preferences file below has the same string as its own separate
     * name.
     */
    private static final String CHANNEL = "shark_overlay";
    private static final String PREFS = "shark_overlay";
    /**
     * Preference key for the conversation JSON written by saveConversation and read back in
     * onCreate.
     */
    private static final String KEY_CONVERSATION = "conversation";

    private WindowManager windows;
    private AutomationCoordinator coordinator;
    /**
     * One history feeds the rendered panel, the saved preferences and the agent history passed to
     * every task.
     */
    private final ConversationHistory history = new ConversationHistory(40, 12_000);
    private final SharkAttachment.Selection selection = new SharkAttachment.Selection();
    private final DeviceActionProgress progress = new DeviceActionProgress();
    private final SharkBubbleTransition transition = new SharkBubbleTransition();
    /**
     * The outcome timer runs on uptime, which keeps counting through wall-clock changes.
     */
    private final SharkTaskAnimation.OutcomeState outcome = new SharkTaskAnimation.OutcomeState(SystemClock::uptimeMillis);
    /**
     * Set when the user stops a task or cancels a confirmation; onFinished reads it to show
     * CANCELLED, and send clears it for each new request.
     */
    private boolean stopping;
    /**
     * Latest status and code pair for the bubble; null until the first step of a task, and
     * updateBubble passes that null state to both the outcome and the bubble text.
     */
    private StepTicker.Lines lastAction;
    /**
     * Uptime base for the elapsed time shown on the bubble, set when a non-empty request starts.
     */
    private long taskStartedAt;
    /**
     * Current widening fraction of the bubble; 0 is the collapsed size used in buildBubble, and
     * each updateBubble feeds the old value into the transition.
     */
    private float widened;
    /**
     * Kept between inset callbacks because compactPanelBottomOffset takes the previous offset as
     * input.
     */
    private int keyboardOffset;
    /**
     * Remembers which window was showing so onCaptureComplete can bring it back after
     * onBeforeCapture hid both.
     */
    private boolean panelOpen;
    /**
     * True only after the permission checks pass in onCreate; without it the windows, coordinator
     * and views were never created.
     */
    private boolean started;

    FrameLayout bubble;
    LinearLayout panel;
    private SharkTaskAvatarView avatar;
    private SharkTaskAvatarView welcomeAvatar;
    private TextView bubbleLine;
    private TextView bubbleCode;
    private LinearLayout messages;
    private TextView status;
    private LinearLayout confirmation;
    private LinearLayout chips;
    private EditText input;
    private Button send;
    /**
     * Created on the first voice request and reused; destroyed in onDestroy.
     */
    private SpeechRecognizer recognizer;

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A service started with startForegroundService must enter the foreground even when it
        // stops right away.
        NotificationManager notifications = getSystemService(NotificationManager.class);
        notifications.createNotificationChannel(new NotificationChannel(CHANNEL, "悬浮 Shark",
                NotificationManager.IMPORTANCE_LOW));
        startForeground(1, new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.shark_app_icon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("悬浮 Shark 正在待命")
                .build());
        // Without client access or the overlay permission the service drops its notification and
        // ends before adding any window; started stays false.
        if (!ClientAccess.hasAccess(this) || !Settings.canDrawOverlays(this)) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return;
        }
        started = true;
        // On first run nothing is saved, so "[]" gives an empty history.
        history.restore(getSharedPreferences(PREFS, MODE_PRIVATE).getString(KEY_CONVERSATION, "[]"));
        // The coordinator must exist before buildBubble, whose updateBubble asks it whether a task
        // is running.
        coordinator = new AutomationCoordinator(this, this);
        windows = getSystemService(WindowManager.class);
        // The bubble is built first because buildPanel ends in renderConversation, which reaches
        // updateBubble and needs the bubble's views.
        buildBubble();
        buildPanel();
        // The service opens with the panel showing.
        showPanel(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Before a successful onCreate there is nothing to update; START_NOT_STICKY keeps the
        // system from restarting this instance.
        if (!started) return START_NOT_STICKY;
        String action = intent == null ? null : intent.getAction();
        // The picker reports back with start commands: a selected file, an error or a cancel. Each
        // of the three reopens the panel it hid.
        if (MediaPickerActivity.ACTION_MEDIA_SELECTED.equals(action)) {
            SharkAttachment attachment = new SharkAttachment(
                    intent.getStringExtra(MediaPickerActivity.EXTRA_NAME),
                    intent.getStringExtra(MediaPickerActivity.EXTRA_MIME),
                    intent.getStringExtra(MediaPickerActivity.EXTRA_PATH));
            // add refuses in the cases named by the status text, a repeated item or too many
            // videos, and the list is redrawn either way.
            if (!selection.add(attachment)) {
                onStatus("没有添加：这个素材已在列表中，或视频已达 6 个。");
            }
            renderChips();
            showPanel(true);
        } else if (MediaPickerActivity.ACTION_MEDIA_ERROR.equals(action)) {
            onStatus(intent.getStringExtra(MediaPickerActivity.EXTRA_ERROR));
            showPanel(true);
        } else if (MediaPickerActivity.ACTION_MEDIA_CANCELLED.equals(action)) {
            showPanel(true);
        }
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Only a started service made the coordinator and added both windows; removing a view that
        // was never added would throw.
        if (started) {
            coordinator.stop();
            if (recognizer != null) recognizer.destroy();
            windows.removeView(bubble);
            windows.removeView(panel);
        }
        super.onDestroy();
    }

    private int dp(int value) {
        return SharkUi.dp(this, value);
    }

    /**
     * TYPE_APPLICATION_OVERLAY windows need the overlay permission checked in onCreate; the
     * translucent format lets the rounded backgrounds show the screen behind.
     */
    private static WindowManager.LayoutParams overlay(int width, int height, int flags, int gravity) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, height,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, flags, PixelFormat.TRANSLUCENT);
        params.gravity = gravity;
        return params;
    }

    private void buildBubble() {
        bubble = new FrameLayout(this);
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackground(SharkUi.surface(this, R.color.shark_surface, 24, R.color.shark_border));
        avatar = new SharkTaskAvatarView(this);
        avatar.setContentDescription("打开 Shark");
        row.addView(avatar, new LinearLayout.LayoutParams(dp(48), dp(48)));
        LinearLayout lines = new LinearLayout(this);
        lines.setOrientation(LinearLayout.VERTICAL);
        bubbleLine = SharkUi.text(this, "", 13, true);
        bubbleLine.setSingleLine(true);
        bubbleCode = SharkUi.text(this, "", 12, false);
        bubbleCode.setSingleLine(true);
        lines.addView(bubbleLine);
        lines.addView(bubbleCode);
        row.addView(lines, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Starts at the collapsed size for fraction 0; updateBubble resizes this row later.
        bubble.addView(row, new FrameLayout.LayoutParams(dp(SharkBubbleTransition.widthDp(0)),
                dp(SharkBubbleTransition.heightDp(0))));
        // A failed or finished task leads to the panel, where its reply stands.
        bubble.setOnClickListener(view -> showPanel(true));
        avatar.setOnClickListener(view -> showPanel(true));
        // Not focusable, so the bubble never takes the keyboard from the app below; it sits at the
        // right edge, centred vertically.
        windows.addView(bubble, overlay(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                Gravity.END | Gravity.CENTER_VERTICAL));
        updateBubble();
    }

    /** Widens the bubble while a task runs, per SharkBubbleTransition, and shows its lines. */
    private void updateBubble() {
        boolean running = coordinator.isRunning();
        // The confirmation is null-checked because this first runs from buildBubble, before
        // buildPanel creates it.
        SharkTaskAnimation.Phase phase = outcome.resolve(running, confirmation != null
                && confirmation.getVisibility() == View.VISIBLE, lastAction == null, false);
        // The bubble stays wide while a task runs and while its outcome shows.
        boolean wide = phase != SharkTaskAnimation.Phase.IDLE;
        View row = bubble.getChildAt(0);
        // The target and the current fraction go to the transition, and its value at 0 becomes the
        // new fraction that sizes the row.
        transition.request(true, wide, widened, false);
        widened = transition.valueAt(0);
        ViewGroup.LayoutParams size = row.getLayoutParams();
        size.width = dp(SharkBubbleTransition.widthDp(widened));
        size.height = dp(SharkBubbleTransition.heightDp(widened));
        row.setLayoutParams(size);
        avatar.setPhase(phase);
        // Elapsed time is measured from taskStartedAt in uptime, alongside the count of completed
        // device actions.
        StepTicker.Lines lines = BubbleTextState.lines(phase, SystemClock.uptimeMillis() - taskStartedAt,
                lastAction, progress.completedActionCount(), lastAction != null);
        bubbleLine.setText(lines.chinese);
        bubbleCode.setText(lines.code);
        ((View) bubbleLine.getParent()).setVisibility(wide ? View.VISIBLE : View.GONE);
    }

    /** Shows a finished task's outcome on the bubble until it lapses. */
    private void showOutcome(SharkTaskAnimation.Phase result) {
        // The delayed second call recomputes the phase after the outcome duration, so the bubble
        // can narrow once the outcome lapses.
        outcome.set(result);
        updateBubble();
        bubble.postDelayed(this::updateBubble, SharkTaskAnimation.OUTCOME_DURATION_MS);
    }

    private ImageView logo() {
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.shark_logo);
        return logo;
    }

    /**
     * Builds a button from an icon glyph, with the label set through SharkUi.icon.
     */
    private Button iconButton(int icon, String label, View.OnClickListener click) {
        Button button = new Button(this);
        SharkUi.icon(button, label);
        SharkUi.iconGlyph(button, icon);
        button.setOnClickListener(click);
        return button;
    }

    private void buildPanel() {
        // Panel padding, logo, title and control sizes all scale with smallestScreenWidthDp, which
        // does not change on rotation.
        int smallest = getResources().getConfiguration().smallestScreenWidthDp;
        panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackground(SharkUi.surface(this, R.color.shark_background, 20, R.color.shark_border));
        int side = dp(ScreenGeometry.panelSidePaddingDp(smallest));
        panel.setPadding(side, dp(8), side, dp(8));

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        int logoSize = dp(ScreenGeometry.headerLogoSizeDp(smallest));
        header.addView(logo(), new LinearLayout.LayoutParams(logoSize, logoSize));
        TextView title = SharkUi.text(this, getString(R.string.app_name), ScreenGeometry.headerTitleTextSp(smallest), true);
        title.setPadding(dp(8), 0, 0, 0);
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        int control = dp(ScreenGeometry.headerControlWidthDp(smallest));
        header.addView(iconButton(R.drawable.shark_ic_menu, "菜单", this::menu), new LinearLayout.LayoutParams(control, control));
        header.addView(iconButton(R.drawable.shark_ic_minimize, "最小化", view -> showPanel(false)),
                new LinearLayout.LayoutParams(control, control));
        panel.addView(header);

        ScrollView scroll = new ScrollView(this);
        messages = new LinearLayout(this);
        messages.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(messages);
        // Zero height with weight 1 lets the message list take whatever the header, status,
        // confirmation, chips and input row leave.
        panel.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        status = SharkUi.text(this, "", 12, false);
        panel.addView(status);
        confirmation = new LinearLayout(this);
        confirmation.setOrientation(LinearLayout.VERTICAL);
        confirmation.setBackground(SharkUi.surface(this, R.color.shark_warning_surface, 16, R.color.shark_border));
        confirmation.setPadding(dp(12), dp(12), dp(12), dp(12));
        // Stays hidden until onConfirmation fills it.
        confirmation.setVisibility(View.GONE);
        panel.addView(confirmation);
        chips = new LinearLayout(this);
        chips.setOrientation(LinearLayout.VERTICAL);
        panel.addView(chips);

        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(iconButton(R.drawable.shark_ic_plus, "添加素材", view -> {
            // A service has no task of its own, so the picker needs FLAG_ACTIVITY_NEW_TASK; the
            // panel hides so the picker is in view, and the result returns through onStartCommand.
            startActivity(new Intent(this, MediaPickerActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            showPanel(false);
        }));
        row.addView(iconButton(R.drawable.shark_ic_call, "语音输入", view -> listen()));
        input = new EditText(this);
        input.setHint("告诉 Shark 要做什么");
        input.setMaxLines(4);
        row.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        send = new Button(this);
        send.setText("发送");
        SharkUi.button(send, true);
        // The same button stops a running task; setting stopping first makes the later onFinished
        // show a cancelled outcome.
        send.setOnClickListener(view -> {
            if (coordinator.isRunning()) {
                stopping = true;
                coordinator.stop();
            } else {
                send(input.getText().toString(), AutomationCoordinator.TaskSource.TEXT_BUTTON);
            }
        });
        row.addView(send);
        panel.addView(row);

        // The welcome avatar looks toward touches on the panel and, through the outside-touch
        // flag, around it.
        panel.setOnTouchListener((view, event) -> {
            if (welcomeAvatar != null) welcomeAvatar.lookAtScreen(event.getRawX(), event.getRawY());
            // Returning false leaves the touch for the panel's children.
            return false;
        });
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        // The panel takes 72% of the screen height, for example 1728 px on a 2400 px tall display.
        int height = Math.round(screenHeight * 0.72f);
        WindowManager.LayoutParams placement = overlay(ViewGroup.LayoutParams.MATCH_PARENT, height,
                SharkPanelCapturePolicy.flags(false), Gravity.BOTTOM);
        // The panel rises above the keyboard while it shows and settles back when it hides.
        panel.setOnApplyWindowInsetsListener((view, insets) -> {
            // The screen height plus the keyboard's bottom inset is compared with the screen
            // height, and the resulting overlap and keyboard visibility give the new offset.
            int overlap = ScreenGeometry.keyboardOverlap(
                    screenHeight + insets.getInsets(WindowInsets.Type.ime()).bottom, screenHeight);
            keyboardOffset = ScreenGeometry.compactPanelBottomOffset(keyboardOffset, overlap,
                    insets.isVisible(WindowInsets.Type.ime()));
            int offset = ScreenGeometry.clampOverlayOffset(keyboardOffset, screenHeight, height);
            // The window is updated only when the clamped offset actually changes.
            if (placement.y != offset) {
                placement.y = offset;
                windows.updateViewLayout(panel, placement);
            }
            return insets;
        });
        // The inset listener is set before the window is added, so the first inset pass reaches
        // it.
        windows.addView(panel, placement);
        // Fills the message list and, through updateSend, brings the bubble in line with the
        // coordinator's state.
        renderConversation();
    }

    /**
     * Menu item ids 1, 2 and 3 are matched in the click handler below.
     */
    private void menu(View anchor) {
        PopupMenu menu = new PopupMenu(this, anchor);
        menu.getMenu().add(0, 1, 0, "新对话");
        menu.getMenu().add(0, 2, 1, "设置");
        menu.getMenu().add(0, 3, 2, "最小化");
        menu.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == 1) {
                // A new conversation stops any running task first, then empties the history, saves
                // the empty state and redraws.
                if (coordinator.isRunning()) coordinator.stop();
                history.restore("[]");
                saveConversation();
                renderConversation();
            } else if (item.getItemId() == 2) {
                // Settings open in MainActivity as a new task, and the panel gets out of the way.
                startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                showPanel(false);
            } else {
                showPanel(false);
            }
            return true;
        });
        menu.show();
    }

    private void showPanel(boolean open) {
        panelOpen = open;
        // The panel and the bubble are always set opposite to each other.
        panel.setVisibility(open ? View.VISIBLE : View.GONE);
        bubble.setVisibility(open ? View.GONE : View.VISIBLE);
    }

    private void saveConversation() {
        SharedPreferences preferences = getSharedPreferences(PREFS, MODE_PRIVATE);
        // apply() writes the preferences in the background without blocking the UI thread.
        preferences.edit().putString(KEY_CONVERSATION, history.toJson()).apply();
    }

    /**
     * Rebuilds every message view from a snapshot on each call. An empty history shows the hero
     * and welcome prompts instead, and welcomeAvatar is reset so the panel's touch listener only
     * drives an avatar that is showing.
     */
    private void renderConversation() {
        messages.removeAllViews();
        List<ConversationHistory.Message> all = history.snapshot();
        welcomeAvatar = null;
        if (all.isEmpty()) {
            ViewGroup hero = (ViewGroup) SharkConversationViews.hero(this);
            // The hero's first child is the avatar that follows touches.
            welcomeAvatar = (SharkTaskAvatarView) hero.getChildAt(0);
            messages.addView(hero);
            messages.addView(SharkConversationViews.welcome(this, prompt -> {
                // A tapped welcome prompt only fills the input with the cursor at its end; the
                // user still sends it.
                input.setText(prompt);
                input.setSelection(prompt.length());
            }));
        }
        for (ConversationHistory.Message message : all) {
            messages.addView(SharkConversationViews.message(this, message.role, message.text, this::copy));
        }
        updateSend();
    }

    /**
     * Puts a message's text on the clipboard, labelled "Shark", and confirms on the status line.
     */
    private void copy(String text) {
        getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("Shark", text));
        onStatus("已复制");
    }

    /**
     * Switches the send button between send and stop labels to match the coordinator, then
     * refreshes the bubble.
     */
    private void updateSend() {
        boolean running = coordinator.isRunning();
        send.setText(running ? "停止" : "发送");
        send.setContentDescription(running ? "停止当前任务" : "发送");
        updateBubble();
    }

    /**
     * Rebuilds one row per selected attachment; each remove button drops its attachment and
     * rebuilds the rows.
     */
    private void renderChips() {
        chips.removeAllViews();
        for (SharkAttachment attachment : selection.snapshot()) {
            LinearLayout chip = new LinearLayout(this);
            chip.setGravity(Gravity.CENTER_VERTICAL);
            TextView name = SharkUi.text(this, attachment.displayName, 12, false);
            chip.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            Button remove = new Button(this);
            remove.setText("移除");
            remove.setContentDescription("移除 " + attachment.displayName);
            remove.setOnClickListener(view -> {
                selection.remove(attachment);
                renderChips();
            });
            chip.addView(remove);
            chips.addView(chip);
        }
    }

    /** Starts a task from the input: the text is the user message, attachments join the prompt. */
    void send(String text, AutomationCoordinator.TaskSource source) {
        String request = text == null ? "" : text.trim();
        List<SharkAttachment> attachments = selection.snapshot();
        String resourceId = "";
        // Only a single image attachment is passed to the coordinator as a resource; other
        // selections reach it only through the prompt text.
        if (attachments.size() == 1 && attachments.get(0).isImage()) {
            // The coordinator reads images only from the app's own cache or files folders.
            try {
                // The copy is named after the source file with an "attachment-" prefix, and
                // REPLACE_EXISTING overwrites an earlier copy of the same name.
                File copy = new File(getCacheDir(), "attachment-" + new File(attachments.get(0).localPath).getName());
                Files.copy(new File(attachments.get(0).localPath).toPath(), copy.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
                resourceId = copy.getPath();
            } catch (Exception unreadable) {
                onStatus("附件读取失败，请重新添加。");
                return;
            }
        }
        // With an empty request the task is empty and no attachments are added to the prompt.
        String task = request.isEmpty() ? "" : SharkAttachment.addToPrompt(request, attachments);
        // The agent history is taken before addUser, so it holds only earlier turns and the new
        // request travels separately as the task.
        String agentHistory = history.buildAgentHistory().toString();
        // Per-task state is reset only for a non-empty request: the user turn is stored, and the
        // input, selection, last step, outcome and both clocks are cleared.
        if (!request.isEmpty()) {
            history.addUser(request);
            saveConversation();
            renderConversation();
            input.setText("");
            selection.clear();
            renderChips();
            lastAction = null;
            stopping = false;
            outcome.clear();
            taskStartedAt = SystemClock.uptimeMillis();
            // Progress runs on wall-clock time, while taskStartedAt uses uptime for the bubble.
            progress.begin(System.currentTimeMillis());
        }
        coordinator.start(task, agentHistory, resourceId, request, source);
        updateSend();
        // Starts a one-second idle check that keeps rescheduling itself while the task runs.
        bubble.postDelayed(this::watchIdle, 1000);
    }

    /** While a task runs, says so when nothing has happened for a while. */
    private void watchIdle() {
        // The loop ends on the first tick after the coordinator stops running.
        if (!coordinator.isRunning()) return;
        String waiting = progress.waitingStatus(System.currentTimeMillis());
        if (waiting != null) onStatus(waiting);
        bubble.postDelayed(this::watchIdle, 1000);
    }

    private void listen() {
        // Without the microphone permission no recognizer is created.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // A service cannot ask for a permission; the launcher asks and the user taps again.
            startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(MainActivity.EXTRA_REQUEST_RECORD_AUDIO, true));
            onStatus("请先允许 Shark 使用麦克风，再点一次语音。");
            return;
        }
        if (!SpeechRecognizer.isRecognitionAvailable(this)) {
            onStatus("这台手机没有可用的语音识别服务，请用文字输入。");
            return;
        }
        // The listener is replaced on each call, so only the latest one reports.
        if (recognizer == null) recognizer = SpeechRecognizer.createSpeechRecognizer(this);
        recognizer.setRecognitionListener(new RecognitionListener() {
            @Override public void onReadyForSpeech(Bundle params) { onStatus("正在听…"); }
            @Override public void onBeginningOfSpeech() { }
            @Override public void onRmsChanged(float rmsdB) { }
            @Override public void onBufferReceived(byte[] buffer) { }
            @Override public void onEndOfSpeech() { onStatus("正在识别…"); }
            @Override public void onError(int error) { onStatus("没听清，请再说一次，或用文字输入。"); }
            @Override public void onPartialResults(Bundle partialResults) { }
            @Override public void onEvent(int eventType, Bundle params) { }

            @Override public void onResults(Bundle results) {
                ArrayList<String> heard = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                // A missing, empty or blank first hypothesis counts as not heard.
                if (heard == null || heard.isEmpty() || heard.get(0).trim().isEmpty()) {
                    onStatus("没听清，请再说一次，或用文字输入。");
                    return;
                }
                // Only the top hypothesis is sent; send trims it.
                send(heard.get(0), AutomationCoordinator.TaskSource.VOICE_RESULT);
            }
        });
        // Free-form recognition in Simplified Chinese (mainland).
        recognizer.startListening(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN"));
    }

    /**
     * Opens a result from an EditResult. Without a stream extra the URI is the intent's data; with
     * one, the URI goes in as that extra inside a chooser, and the flags are added to both the
     * inner intent and the chooser.
     */
    private void open(EditResult.IntentSpec spec) {
        Intent intent = new Intent(spec.action).addFlags(spec.flags);
        Uri uri = Uri.parse(spec.uri);
        if (spec.streamExtra == null) {
            intent.setDataAndType(uri, spec.mimeType);
        } else {
            intent.setType(spec.mimeType).putExtra(spec.streamExtra, uri);
            intent = Intent.createChooser(intent, spec.chooserTitle).addFlags(spec.flags);
        }
        startActivity(intent);
    }

    private void update(DeviceActionProgress.Update update) {
        // A null update carries nothing to show.
        if (update == null) return;
        onStatus(update.status);
        // A device action's status and code become the bubble's current lines.
        lastAction = new StepTicker.Lines(update.status, update.code);
        updateBubble();
    }

    // AutomationCoordinator.Listener

    @Override public void onBeforeCapture() {
        // Screenshots show the app below, not Shark.
        panel.setVisibility(View.INVISIBLE);
        bubble.setVisibility(View.INVISIBLE);
    }

    @Override public void onCaptureComplete() {
        // Restores whichever window was showing before the capture.
        showPanel(panelOpen);
    }

    @Override public void onPhoneAutomationStarted() {
        // Phone automation folds the panel into the bubble so the screen beneath is free for the
        // task.
        showPanel(false);
        updateBubble();
    }

    @Override public void onStatus(String message) {
        // Every status passes through SharkCopy.status, which also turns an empty message into a
        // preparing text.
        status.setText(SharkCopy.status(message));
    }

    @Override public void onStep(String description, String sourceCode, boolean automaticSubmission) {
        // X flow steps count as device actions; the step's own text stays the status.
        progress.onXStep(sourceCode, automaticSubmission, System.currentTimeMillis());
        onStatus(description);
        lastAction = new StepTicker.Lines(description, sourceCode);
        updateBubble();
    }

    @Override public void onModelWaiting(int timeoutMs) {
        // Records the model wait so the idle check can report it, then shows the waiting text for
        // this timeout.
        progress.waitingForModel(timeoutMs, System.currentTimeMillis());
        onStatus(TaskStatusText.modelWaiting(timeoutMs));
    }

    @Override public void onDeviceActionStarted(String action, String packageName) {
        // The three device-action callbacks feed DeviceActionProgress and show whatever update it
        // returns.
        update(progress.onStarted(action, packageName, System.currentTimeMillis()));
    }

    @Override public void onDeviceActionCompleted(String action, String packageName) {
        update(progress.onCompleted(action, packageName, System.currentTimeMillis()));
    }

    @Override public void onDeviceActionFailed(String action) {
        update(progress.onFailed(action, System.currentTimeMillis()));
    }

    @Override public void onConfirmation(PhoneActionConfirmation request) {
        // Rebuilt for each request, so only the latest confirmation's buttons exist.
        confirmation.removeAllViews();
        confirmation.addView(SharkUi.text(this, request.message, 14, false));
        LinearLayout buttons = new LinearLayout(this);
        Button approve = new Button(this);
        approve.setText(request.buttonLabel);
        SharkUi.button(approve, true);
        // Approving hides the card and passes this request's id back to the coordinator.
        approve.setOnClickListener(view -> {
            confirmation.setVisibility(View.GONE);
            coordinator.approve(request.id);
            updateBubble();
        });
        Button cancel = new Button(this);
        cancel.setText("取消");
        SharkUi.button(cancel, false);
        cancel.setOnClickListener(view -> {
            confirmation.setVisibility(View.GONE);
            // Cancelling marks the task as stopped so its outcome shows as cancelled.
            stopping = true;
            coordinator.cancelConfirmation();
        });
        // Cancel and approve share the row equally, cancel on the left.
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(approve, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        confirmation.addView(buttons);
        confirmation.setVisibility(View.VISIBLE);
        // The panel opens so the user sees the question even when the task had folded into the
        // bubble.
        showPanel(true);
        updateBubble();
    }

    @Override public void onFinished(EditResult result) {
        confirmation.setVisibility(View.GONE);
        progress.finish(System.currentTimeMillis());
        history.addAssistant(result.message);
        saveConversation();
        // The redraw ends with the assistant reply just added.
        renderConversation();
        if (result.hasVideo()) {
            // For a video result, that last plain view is swapped for one that can also open the
            // video through open().
            messages.removeViewAt(messages.getChildCount() - 1);
            messages.addView(SharkConversationViews.message(this, ConversationHistory.Role.ASSISTANT,
                    result, this::copy, this::open));
        }
        // Cleared directly: SharkCopy.status turns an empty message into "Shark 正在准备…".
        status.setText("");
        // A chat reply stands in the open panel; a phone task folded into the bubble shows its
        // outcome there until the user opens the panel.
        showOutcome(stopping ? SharkTaskAnimation.Phase.CANCELLED
                : TaskStatusText.isUnverified(result.message) ? SharkTaskAnimation.Phase.UNKNOWN
                : SharkTaskAnimation.Phase.SUCCESS);
    }

    @Override public void onFinished(String reply) {
        // A plain text reply takes the same path as an EditResult.
        onFinished(EditResult.reply(reply));
    }

    @Override public void onError(String message) {
        confirmation.setVisibility(View.GONE);
        progress.finish(System.currentTimeMillis());
        // The error text is shown as an assistant message and also on the status line.
        String text = SharkCopy.error(message);
        messages.addView(SharkConversationViews.message(this, ConversationHistory.Role.ASSISTANT, text, this::copy));
        onStatus(text);
        updateSend();
        // The failed outcome shows on the bubble and the panel opens with the error.
        showOutcome(SharkTaskAnimation.Phase.FAILED);
        showPanel(true);
    }
}
