/*
 * Bar of record, play, share, pitch and head-movement controls, inflated from a layout into this
 * percent layout. Two flags, recording and playing, drive what each button shows and which
 * controls are enabled. A tap flips a flag first and then tells the ControlsListener about the new
 * state. The host can drive the same state through flipRecording, flipPlaying, reset and the
 * enable methods. Text sizes are derived from ImageCropActivity.getMaxImageSize, which also fixes
 * the view's measured width.
 */
package info.garrevo.mytalkingpet.main;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.support.percent.PercentRelativeLayout;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import info.garrevo.mytalkingpet.crop.ImageCropActivity;
import info.garrevo.mytalkingpet.plus.R;
import info.garrevo.mytalkingpet.ui.TextAndImageButton;

import java.util.Locale;

public class ControlsView extends android.support.percent.PercentRelativeLayout {
    private SeekBar pitchSeekBar;
    private TextAndImageButton recordButton;
    private View recordingSymbol;
    private AnimationDrawable recordingAnimation;
    private TextAndImageButton playButton;
    private TextAndImageButton shareButton;
    private SwitchCompat headMovementSwitch;

    /**
     * May be null; every callback checks it, so the controls still update their own state when no
     * listener is set.
     */
    private ControlsListener listener;

    /**
     * Changed only by the flip methods and reset; updateRecordUi and updatePlayUi read these flags
     * to choose button content.
     */
    private boolean recording = false;
    private boolean playing = false;

    /**
     * Scratch objects reused by measureText on every call.
     */
    private Rect textBounds = new Rect();
    private Paint textPaint = new Paint();

    public ControlsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflateView(context);
    }

    private void inflateView(Context context) {
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.view_controls, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        TextView headMovementTextView = findViewById(R.id.head_movement_text_view);
        TextView lowTextView = findViewById(R.id.low_text_view);
        TextView toneTextView = findViewById(R.id.tone_text_view);
        TextView highTextView = findViewById(R.id.high_text_view);

        recordingSymbol = findViewById(R.id.recording_symbol_image_view);

        // The symbol's background must be an AnimationDrawable, or this cast fails.
        recordingAnimation = (AnimationDrawable) recordingSymbol.getBackground();

        recordButton = findViewById(R.id.record_button);
        playButton = findViewById(R.id.play_button);
        shareButton = findViewById(R.id.share_button);

        pitchSeekBar = findViewById(R.id.pitch_seek_bar);
        headMovementSwitch = findViewById(R.id.head_movement_switch);

        // Progress 50 maps to a pitch ratio of 1.5 through getPitch.
        pitchSeekBar.setMax(100);
        pitchSeekBar.setProgress(50);

        // Only the end of a drag is reported, so the listener hears once per gesture and reads the
        // value through getPitch.
        pitchSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (null != listener) {
                    listener.onPitchChangeFinished();
                }
            }
        });

        // Also fires when setHeadMovementSwitch changes the checked state, so the listener hears
        // changes made in code as well as by taps.
        headMovementSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (null != listener) {
                    if (isChecked) {
                        listener.onHeadMovementOn();
                    } else {
                        listener.onHeadMovementOff();
                    }
                }
            }
        });

        // Runs before fitTextSize, whose cap is the high label's size after this scaling.
        setSeekBarLabelsTextSize(new TextView[]{lowTextView, toneTextView, highTextView});

        fitTextSize(headMovementTextView, highTextView.getTextSize());

        // Buttons size requires view size which is available after layout
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final TextAndImageButton[] buttons = new TextAndImageButton[]{recordButton, playButton, shareButton};

                setButtonLabelsTextSize(buttons);

                // Removed after the first pass, so button sizing runs once rather than on every
                // layout.
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // Must do this after we know all UI views are available via findViewById()
        updateRecordUi(false);
        updatePlayUi(false);
        updateShareUi();

        recordButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleRecord();
            }
        });

        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                togglePlay();
            }
        });

        shareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                share();
            }
        });

        recordButton.disableClickSound();
        playButton.disableClickSound();
    }

    /**
     * The flag flips first, so the listener hears the new state: a tap while idle gives
     * onStartRecording.
     */
    public void toggleRecord() {
        flipRecording();

        if (null != listener) {
            if (recording) {
                listener.onStartRecording();
            } else {
                listener.onStopRecording();
            }
        }
    }

    public void togglePlay() {
        flipPlaying();

        if (null != listener) {
            if (playing) {
                listener.onStartPlaying();
            } else {
                listener.onStopPlaying();
            }
        }
    }

    private void share() {
        if (null != listener) {
            listener.onShare();
        }
    }

    public boolean isRecording() {
        return recording;
    }

    public boolean isPlaying() {
        return playing;
    }

    public float getPitch() {
        // Maps progress 0..100 onto 0.5..2.5; for example, 50 gives 0.5 + 1.0 = 1.5.
        return pitchSeekBar.getProgress() / 100f * 2f + 0.5f;
    }

    public void setPitch(float ratio) {
        // An out-of-range ratio is replaced by 2.0, which sets progress 75; an in-range ratio of
        // 1.0 sets progress 25.
        if (ratio < 0.5f || ratio > 2.5f) {
            ratio = 2.0f;
        }

        pitchSeekBar.setProgress((int)(((ratio - 0.5f) / 2f) * 100));
    }

    public static float semitonesToRatio(float semitones) {
        // 12 semitones give 2.0 and -12 give 0.5; ratioToSemitones is the inverse.
        return (float)Math.pow(2, semitones / 12.0);
    }

    public static float ratioToSemitones(float ratio) {
        return (float)(Math.log(ratio) / Math.log(2) * 12);
    }

    public void setHeadMovementSwitch(boolean on) {
        // Triggers the switch listener when the state changes, so the head-movement callbacks run
        // as they would for a user tap.
        headMovementSwitch.setChecked(on);
    }

    public void flipRecording() {
        recording = !recording;

        updateRecordUi(true);

        // Starting a recording disables the other controls, since !recording is false here;
        // stopping leaves their enabled state unchanged.
        if (recording) {
            playButton.setEnabled(!recording);

            shareButton.setEnabled(!recording);
            pitchSeekBar.setEnabled(!recording);
            headMovementSwitch.setEnabled(!recording);
        }
    }

    public void flipPlaying() {
        playing = !playing;

        updatePlayUi(true);

        // Unlike recording, both directions set these, so stopping playback enables them again.
        recordButton.setEnabled(!playing);
        shareButton.setEnabled(!playing);
        pitchSeekBar.setEnabled(!playing);
        headMovementSwitch.setEnabled(!playing);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Passes the state on to each child control as well.
        super.setEnabled(enabled);

        this.recordButton.setEnabled(enabled);
        this.playButton.setEnabled(enabled);
        this.shareButton.setEnabled(enabled);
        this.pitchSeekBar.setEnabled(enabled);
        this.headMovementSwitch.setEnabled(enabled);
    }

    public void showIdleState() {
        // Leaves only the record button enabled.
        recordButton.setEnabled(true);

        playButton.setEnabled(false);
        shareButton.setEnabled(false);
        pitchSeekBar.setEnabled(false);
        headMovementSwitch.setEnabled(false);
    }

    /**
     * Playback has ended: back to the not-playing state, as a stop tap would leave it.
     */
    public void showPlaybackFinished() {
        // Does nothing when not playing, so a finish reported after a stop tap does not flip back
        // to playing.
        if (playing) {
            flipPlaying();
        }
    }

    /**
     * Resets both flags and the button visuals without animation, but does not change which
     * controls are enabled.
     */
    public void reset() {
        recording = false;
        playing = false;

        updateRecordUi(false);
        updatePlayUi(false);
        updateShareUi();
    }

    public void setControlsListener(ControlsListener controlsListener) {
        this.listener = controlsListener;
    }

    private void updateRecordUi(boolean animate) {
        // The recording symbol is only shown while recording
        recordingSymbol.setVisibility((recording) ? View.VISIBLE : View.GONE);

        if (recording) {
            recordButton.setContent(
                    R.drawable.ic_stop,
                    R.color.colorAccent,
                    R.color.colorAccent,
                    R.string.stop,
                    animate);

            // Show the flashing 'recording' symbol
            recordingAnimation.start();
        } else {
            recordButton.setContent(
                    R.drawable.ic_record,
                    R.color.colorAccent,
                    R.color.colorAccent,
                    R.string.record,
                    animate);

            recordingAnimation.stop();
        }
    }

    private void updatePlayUi(boolean animate) {
        if (playing) {
            playButton.setContent(
                    R.drawable.ic_stop,
                    R.color.grey,
                    R.color.grey,
                    R.string.stop,
                    animate);
        } else {
            playButton.setContent(
                    R.drawable.ic_play,
                    R.color.green,
                    R.color.green,
                    R.string.play,
                    animate);
        }
    }

    private void updateShareUi() {
        shareButton.setContent(
                R.drawable.ic_share,
                R.color.yellow,
                R.color.yellow,
                R.string.save,
                false);
    }

    /*
     * Try to ensure the textviews are all the size of the longest one
     */
    private void setSeekBarLabelsTextSize(TextView[] textViews) {
        int longestWidth = 0;

        for (TextView tv : textViews) {
            int w = (int)measureText(tv.getText().toString(), tv.getTextSize()).getWidth();

            if (w > longestWidth) {
                longestWidth = w;
            }
        }

        // Japanese labels get twice the target width: a fifth of the maximum image size instead of
        // a tenth.
        final float widthDivisor = Locale.getDefault().getLanguage().equals((new Locale("ja")).getLanguage())
                ? 5 : 10;

        int maxTextViewWidth = (int)(ImageCropActivity.getMaxImageSize(getContext()) / widthDivisor);
        // Every label is scaled by the same factor, so the widest reaches the target width and the
        // others keep their relative size; a 100 px target and a 200 px widest label halve every
        // size.
        float factor = (float)maxTextViewWidth / longestWidth;

        // Now set the font size of all to the same size
        for (TextView tv : textViews) {
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize() * factor);
        }
    }

    private void fitTextSize(TextView textView, float maxTextSize) {
        int width = (int)measureText(textView.getText().toString(), textView.getTextSize()).getWidth();

        // The target width is a quarter of the maximum image size: 1000 px gives 250, so text 500
        // px wide at 40 px becomes 20 px, unless maxTextSize is smaller.
        int maxTextViewWidth = (int)(ImageCropActivity.getMaxImageSize(getContext()) / 4f);
        float factor = (float)maxTextViewWidth / width;

        // Scale the font size, capped at maxTextSize
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.min(maxTextSize, textView.getTextSize() * factor));
    }

    private void setButtonLabelsTextSize(final info.garrevo.mytalkingpet.ui.TextAndImageButton[] buttons) {
        // 10 dp padding either side of the text label
        int paddingDP = 20;
        float density = getResources().getDisplayMetrics().density;
        int padding = (int)(paddingDP * density);

        // The goal is to ensure all caption texts have the same font size
        // Usually they're the same but if we have a text going over multiple
        // lines they can vary
        // So we need to find the minimum scale needed to fit the biggest
        // caption within the available space
        float scaleFactor = Float.MAX_VALUE;
        // Text is measured at 10 px and then scaled: 180 px available for text 60 px wide gives 3,
        // and a 36 px tall view for a padded height of 12 gives 3, so labels get 30 px unless
        // another button needs less.
        int desiredFontSize = 10;

        for (TextAndImageButton button : buttons) {
            int availableWidth = button.getTextViewWidth() - padding;
            int textViewHeight = button.getTextViewHeight();
            info.garrevo.mytalkingpet.ui.TextBounds measuredTextBounds = measureText(button.getText(), desiredFontSize);
            float widthFactor = availableWidth / measuredTextBounds.getWidth();
            float heightFactor = textViewHeight / measuredTextBounds.getHeight();

            scaleFactor = Math.min(widthFactor, scaleFactor);
            scaleFactor = Math.min(heightFactor, scaleFactor);
        }

        for (TextAndImageButton button : buttons) {
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, desiredFontSize * scaleFactor);
        }
    }

    /**
     * Reads the play button's size, which equals the other buttons' sizes once
     * setButtonLabelsTextSize has run.
     */
    public float getButtonLabelsTextSize() {
        return playButton.getTextSize();
    }

    private info.garrevo.mytalkingpet.ui.TextBounds measureText(String text, float textSize) {
        textPaint.setTextSize(textSize);

        // Every measurement uses the play button's typeface, so playButton must already be set,
        // which onFinishInflate does.
        textPaint.setTypeface(playButton.getTypeface());

        textPaint.getTextBounds(text, 0, text.length(), textBounds);

        // Pad the height a little to leave space between lines
        final double heightFactor = 1.2;

        return new info.garrevo.mytalkingpet.ui.TextBounds(textBounds.width(), (float)(textBounds.height() * heightFactor));
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's specs are ignored: width is always exactly the maximum image size and
        // height is unconstrained, so the children decide it.
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(ImageCropActivity.getMaxImageSize(getContext()), MeasureSpec.EXACTLY);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    interface ControlsListener {
        void onStopRecording();
        void onStartRecording();
        void onStopPlaying();
        void onStartPlaying();
        void onPitchChangeFinished();
        void onShare();
        void onHeadMovementOn();
        void onHeadMovementOff();
    }
}
