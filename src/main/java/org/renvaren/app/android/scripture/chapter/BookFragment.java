/*
 * Shows a book in one or two swipeable chapter pagers and plays the chapter audio in step with the
 * text, highlighting the phrase being heard. onCreateView opens the book, builds the pagers and
 * keeps them on the same chapter; the primary pager's setup also builds the audio bar (or a
 * full-screen overlay bar for landscape picture stories). loadAudio fills the AudioController with
 * a chain of ChapterPlayers (one per file, plus silent fillers that pad a chapter to its timed
 * length) and an optional background player, asking for a download when a file is not on the
 * device. resumePlayback starts the players and a PlaybackTicker thread whose messages, handled on
 * the main thread, move the highlight, refresh the top image and update the seek bar. Completion
 * listeners step through the chain, then on to the next chapter or book. Selecting text shows a
 * bar of copy, share, note, bookmark and highlight actions that are passed to the current pane's
 * ChapterFragment.
 */
package org.renvaren.app.android.scripture.chapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.faithcomesbyhearing.dbt.model.AudioLocation;
import com.faithcomesbyhearing.dbt.model.AudioPath;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.renvaren.app.android.common.CallbackAdapter;
import org.renvaren.app.android.common.FontManager;
import org.renvaren.app.android.common.PermissionHelper;
import org.renvaren.app.android.common.PlaybackMediaPlayer;
import org.renvaren.app.android.common.StyleSource;
import org.renvaren.app.android.common.audio.AudioResult;
import org.renvaren.app.android.common.components.FixedSpeedScroller;
import org.renvaren.app.android.common.components.FormatChip;
import org.renvaren.app.android.common.components.PageTransition;
import org.renvaren.app.android.common.components.WebViewContainer;
import org.renvaren.app.android.common.components.ReversedSeekBar;
import org.renvaren.app.android.common.components.SwipeablePager;
import org.renvaren.app.android.common.tasks.download.DownloadProgressTask;
import org.renvaren.app.android.common.util.ColorUtils;
import org.renvaren.app.android.common.util.StorageUtils;
import org.renvaren.app.android.common.util.ViewUtils;
import org.renvaren.app.android.scripture.R;
import org.renvaren.app.android.scripture.adapter.ChapterPagerAdapter;
import org.renvaren.app.android.scripture.audio.AudioController;
import org.renvaren.app.android.scripture.audio.AudioEventListener;
import org.renvaren.app.android.scripture.audio.AudioDownloader;
import org.renvaren.app.android.scripture.audio.ChapterPlayer;
import org.renvaren.app.android.scripture.audio.FcbhAudioCache;
import org.renvaren.app.android.scripture.audio.PlaybackState;
import org.renvaren.app.lib.common.analytics.Metadata;
import org.renvaren.app.lib.common.settings.ResourceSpec;
import org.renvaren.app.lib.common.settings.ContentEntry;
import org.renvaren.app.lib.common.settings.ContentKind;
import org.renvaren.app.lib.common.settings.TransitionStyle;
import org.renvaren.app.lib.common.settings.styles.Marker;
import org.renvaren.app.lib.common.settings.styles.MarkerSet;
import org.renvaren.app.lib.common.util.StringUtils;
import org.renvaren.app.lib.document.AudioChapter;
import org.renvaren.app.lib.document.DocumentRef;
import org.renvaren.app.lib.document.PlayMode;
import org.renvaren.app.lib.document.Document;
import org.renvaren.app.lib.document.Phrase;
import org.renvaren.app.lib.document.PhraseList;
import org.renvaren.app.lib.document.Project2;
import org.renvaren.app.lib.document.Project;
import org.renvaren.app.lib.document.Verse;
import org.renvaren.app.lib.scripture.download.AudioDownloadItem;
import org.renvaren.app.lib.scripture.download.DownloadBatch;
import org.renvaren.app.lib.html.PaneLayout;
import org.renvaren.app.lib.export.settings.Settings;
import org.renvaren.app.lib.export.settings.TextExporter;
import org.renvaren.app.lib.core.words.Match;
import org.renvaren.app.lib.core.words.TermList;
import org.renvaren.app.lib.scripture.settings.AudioSeekbarStyle;
import org.renvaren.app.lib.layout.Layout;
import org.renvaren.app.lib.usfm.convert.StyleMap;

/**
 * Fragment for one book. The attaching activity must implement ViewPager.OnPageChangeListener,
 * AudioEventListener and ChapterFragment.SelectedTextListener (onAttach throws otherwise); it also
 * acts as its own audio-focus listener and as the size listener of the primary pager in two-pane
 * mode.
 */
public class BookFragment extends BaseScriptureFragment
        implements AudioManager.OnAudioFocusChangeListener, SwipeablePager.SizeChangeListener {
    private ImageButton bookmarkButton, highlightButton, noteButton;
    private ImageButton copyButton, shareButton;
    private ImageButton playSelectionButton;
    private TextView titleLabel;
    private LinearLayout seekBarRow;
    private SeekBar progressSeekBar;
    private Verse progressChapter;      // the chapter whose audio the seek bar's position is of
    private TextView positionLabel;
    private TextView elapsedLabel;
    private TextView remainingLabel;
    private LinearLayout textSelectBar;
    private View bottomSeparator;
    private LinearLayout formatBar;
    private CheckBox autoDownloadBox;
    private PageTransition pageTransition;
    /**
     * Raw touch coordinate minus the primary pane's size, taken on ACTION_DOWN, so that during a
     * drag "raw - dragStart" is the new primary pane size.
     */
    private float dragStart;
    /**
     * Primary pane size saved while both panes are open, and restored by resizePanes when a tap on
     * the handle reopens a collapsed pane.
     */
    private int paneSize;
    /**
     * Time, x and y of ACTION_DOWN on the separator; ACTION_UP treats a release within 3 px of
     * these and under 175 ms later as a tap.
     */
    private long touchTime;
    private float touchX;
    private float touchY;
    private FrameLayout paneContainer;
    private View separatorView;
    private View separatorGrip;
    private View secondGrip;
    /**
     * Book kept from the first getActiveBook call when not in book-offset mode; in that mode it is
     * ignored and the project's current book is read each time.
     */
    private Document cachedBook;
    /**
     * Value of the "book-id" argument; getBookId returns it unless book-offset mode is on.
     */
    private String bookId;
    private View rootView;
    private View paneDivider;
    private SwipeablePager primaryPager;
    private SwipeablePager secondaryPager;
    private ChapterPagerAdapter primaryAdapter;
    private ChapterPagerAdapter secondaryAdapter;
    private LinearLayout pagerContainer;
    /**
     * ViewPager's private scroller field and the FixedSpeedScroller put in its place by
     * setupPager. Each setupPager call overwrites pagerScroller, so setScrollDuration acts on the
     * pager that was set up last.
     */
    private Field pagerScrollerField;
    private FixedSpeedScroller pagerScroller;
    private LinearLayout barLayout;
    private LinearLayout topBarLayout;
    private TextView selectorLabel;
    private ImageButton pauseButton, playButton;
    private ImageButton prevChapterButton, nextChapterButton;
    private ImageButton forwardButton, rewindButton;
    private ImageButton fullscreenButton, exitFullscreenButton;
    /**
     * Page count of countedBook, introduction included; -1 means it has not been counted yet.
     * getCachedChapterCount recounts when a different book is passed.
     */
    private int chapterCount = -1;
    private Document countedBook = null;
    /**
     * Pane that text selection acts on: 0 is the primary pane, any larger value the secondary pane
     * (see getPaneFragment).
     */
    private int currentPane = 0;
    private PlaybackTicker ticker = null;
    /**
     * Phrase currently highlighted or seeked to. startTicker clears it, so the first tick after a
     * start highlights again even if the phrase has not changed.
     */
    private Phrase currentSegment = null;
    /**
     * Label of the file whose element is highlighted, for chapters split into several files that
     * have no phrase timings.
     */
    private String highlightedFileLabel = null;
    private ViewPager.OnPageChangeListener pageListener = null;
    private AudioEventListener audioListener = null;
    private ChapterFragment.SelectedTextListener selectedTextListener = null;
    /**
     * True while syncPagers moves the pagers itself, so that the primary page listener does not
     * forward the change to the activity as if the user had swiped.
     */
    private boolean updatingPages = false;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * creates the fragment; it runs the delayed resume and refresh of highlighting.
     */
    private Handler handler = new Handler();
    /**
     * Set when Play is pressed but the audio must be downloaded first; DownloadPollTask.onComplete
     * clears it and starts playback once the chapter is loaded.
     */
    private boolean resumeOnDownload = false;
    private DownloadPollTask downloadTask = null;
    /**
     * Set by pausePlayback when it actually pauses the main player and cleared when a new source
     * is prepared. resumePlayback uses it to choose between resuming and restarting the top-image
     * transition.
     */
    private boolean pausedByUser = false;
    /**
     * Read from the "book-swipe-between-books" feature in onCreateView. When true, the pager pages
     * span all books of a collection (book-offset mode) and the active book is re-read from the
     * project on each call.
     */
    private boolean swipeBooks = false;
    /**
     * Page most recently selected in the primary pager; refreshCurrentPages refreshes the pages on
     * either side of it.
     */
    private int currentPageIndex = 0;
    /**
     * True once the overlay bars have been slid out of view; the bar stays VISIBLE while the
     * animation's fill keeps it off-screen, so isAudioBarVisible checks this flag too.
     */
    private boolean barHidden = false;
    /**
     * Last scroll location sent to each pane by syncOtherPaneScroll; a location that matches the
     * last one is not sent again, so two panes do not keep scrolling each other.
     */
    private Match primaryScrollTarget = null;
    private Match secondaryScrollTarget = null;

    // Messages posted by the playback ticker: 0 = phrase highlight, 1 = page tick, 2 = progress
    private final Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    updateSegmentHighlight();
                    break;
                case 1:
                    invalidateTopImage();
                    break;
                case 2:
                    updateProgress();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Returns the pager position of a chapter number in the given book, or -1 when the book is
     * null, the chapter does not exist, or it has no content and "hide-empty-chapters" is set. A
     * -1 makes callers lock the pager instead of moving it.
     */
    private int findChapterPosition(Document book, int chapterNumber) {
        int chapterIndex = -1;
        if (book != null) {
            Verse chapter = book.getPage(chapterNumber);
            if (chapter != null && !chapter.hasContent() && getConfigSettings().getBoolean("hide-empty-chapters")) {
                chapter = null;
            }
            if (chapter != null) {
                chapterIndex = getChapterPagePosition(book, chapter);
            }
        }
        return chapterIndex;
    }

    /**
     * Maps a chapter to its pager position. The introduction (or a null chapter) is position 0;
     * otherwise the chapter's own index is used when every page is visible, or its place in the
     * visible list when some are hidden, moved up by one if the book has an introduction. In
     * book-offset mode the book's offset in the collection is added. For right-to-left collections
     * the position is mirrored: a book with an introduction and 10 chapters has 11 pages, so
     * chapter index 2 becomes 3 and then 11 - 3 - 1 = 7.
     */
    private int getChapterPagePosition(Document book, Verse item) {
        int result = 0;
        if (item != null && !item.isIntroduction()) {
            List<Verse> chapters = getChapters(book);
            if (chapters != null) {
                // Equal sizes mean no chapter is hidden, so the chapter's index can be used as it
                // is.
                if (chapters.size() == book.getPages().size()) {
                    result = item.getIndex();
                } else {
                    result = chapters.indexOf(item);
                }
            }
            if (book.hasIntroduction()) {
                result++;
            }
        }
        Project2 bp = getProject().getCollection(book);
        // In book-offset mode the mirroring uses the whole collection's chapter count, because the
        // pager holds every book; otherwise it uses the count for this book alone.
        if (isBookOffsetMode()) {
            result += bp.getBookOffset(book);
            if (bp.isRightToLeft()) {
                result = bp.getChapterCount() - result - 1;
            }
        } else if (bp.isRightToLeft()) {
            result = getCachedChapterCount(book) - result - 1;
        }
        return result;
    }

    /**
     * Toolbar button with wrap-content size, no weight and a fixed tint, used for the audio bar's
     * controls.
     */
    private ImageButton createIconButton(int iconRes, int startMargin, int endMargin) {
        return createToolbarButton(iconRes, startMargin, endMargin, -2, -2, 0, -7829368);
    }

    /**
     * Builds an image button with the given tinted icon, margins and size; a positive weight
     * produces weighted layout params (the callers pass width 0 with weight 1 so that buttons
     * share the bar equally).
     */
    private ImageButton createToolbarButton(int iconRes, int leftMargin, int rightMargin, int width, int height, int weight, int color) {
        ImageButton imageButton = new ImageButton(getActivity()) {
            // The icons are stand-in shapes: the button writes its word (its description) under the shape, in its colour
            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                // The content description is drawn as a caption along the bottom edge, inside the
                // padding.
                String word = String.valueOf(getContentDescription());
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                // Uses the drawable's colour filter so the caption takes the same tint as the
                // icon.
                paint.setColorFilter(getDrawable().getColorFilter());
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(dpToPx(10));
                // Squeezes the caption horizontally when it is wider than the button less 4 dp,
                // never widening it: a 110 px caption in a button with 88 px to spare gets a scale
                // of 0.8.
                paint.setTextScaleX(Math.min(1, (getWidth() - dpToPx(4)) / paint.measureText(word)));
                canvas.drawText(word, (getPaddingLeft() + getWidth() - getPaddingRight()) / 2f,
                        getHeight() - getPaddingBottom() - paint.descent(), paint);
            }
        };
        LinearLayout.LayoutParams lp;
        if (weight > 0)
            lp = new LinearLayout.LayoutParams(width, height, weight);
        else
            lp = new LinearLayout.LayoutParams(width, height);
        lp.setMargins(leftMargin, 0, rightMargin, 0);
        imageButton.setLayoutParams(lp);
        imageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int pad = dpToPx(8);
        imageButton.setPadding(pad, pad, pad, pad);
        imageButton.setImageDrawable(ViewUtils.tintDrawable(ResourcesCompat.getDrawable(getResources(), iconRes, null), color));
        // The theme's selectableItemBackground gives the button the platform's touch feedback; the
        // TypedArray is recycled once the resource id has been read.
        int[] attrs = new int[]{android.R.attr.selectableItemBackground};
        TypedArray ta = getActivity().obtainStyledAttributes(attrs);
        int backgroundResource = ta.getResourceId(0, 0);
        imageButton.setBackgroundResource(backgroundResource);
        ta.recycle();
        return imageButton;
    }

    /**
     * Style key for a pager's background: with two panes each pane has its own key, otherwise both
     * use the general background key.
     */
    private String getUiStyleKey(SwipeablePager pager) {
        String styleKey = "ui.background";
        if (getProjectConfig().getLayouts().getMode() == PaneLayout.TWO_PANE) {
            styleKey = pager == primaryPager ? "ui.pane1" : "ui.pane2";
        }
        return styleKey;
    }

    /**
     * Localised "downloading" text with %book and %chapter replaced by the item's book name and
     * chapter number; a missing string gives an empty title.
     */
    private String getDownloadTitle(AudioDownloadItem item) {
        String title = getLocalizedString("Audio_Downloading");
        return (title == null ? "" : title).replaceAll("%book", item.getBook().getName())
                .replaceAll("%chapter", Integer.toString(item.getChapterNumber()));
    }

    private List<Verse> getChapters(Document book) {
        return getProject().getVisibleChapters(book);
    }

    /**
     * Makes a ChapterPlayer ready to play and returns PREPARED when it is ready at once. A player
     * is created if there is none; a prepared one is simply started when asked. Otherwise a
     * prepared listener is set and the source is loaded: with startWhenReady the player is
     * prepared asynchronously and the listener starts it, without it the player is prepared
     * synchronously. When the player is ready and is the controller's current one, it is
     * positioned and a silence filler is added if the chapter's timing runs past the file.
     */
    private AudioResult preparePlayer(ChapterPlayer chapterPlayer, boolean startWhenReady) {
        boolean prepared = false;
        MediaPlayer player = chapterPlayer.getPlayer();
        if (player == null) {
            player = createManagedPlayer();
            chapterPlayer.setPlayer(player);
            // A newly created player has no data source yet, so the ChapterPlayer is marked
            // unprepared.
            chapterPlayer.setPrepared(false);
        }
        boolean alreadyPrepared = chapterPlayer.isPrepared();
        AudioResult result;
        if (alreadyPrepared) {
            result = AudioResult.PREPARED;
            if (startWhenReady) {
                player.start();
                prepared = alreadyPrepared;
            } else {
                prepared = alreadyPrepared;
            }
        } else {
            if (startWhenReady) {
                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        BookFragment.this.markPlayerReady();
                        BookFragment.this.getMediaPlayer().start();
                    }
                });
            } else {
                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        BookFragment.this.markPlayerReady();
                    }
                });
            }
            // The async flag equals startWhenReady: an asynchronous prepare returns NONE and
            // leaves the player unprepared until the listener runs; a synchronous one returns
            // PREPARED at once.
            result = setPlayerSource(chapterPlayer.getFile(), chapterPlayer.getPlayer(), startWhenReady);
            if (result == AudioResult.PREPARED) {
                prepared = true;
            }
            chapterPlayer.setPrepared(prepared);
        }
        // Only the current player is positioned; a player preloaded as "next" skips this because
        // it starts from the beginning when its turn comes.
        if (prepared && chapterPlayer == getAudioController().getCurrent()) {
            Verse chapter = getStartReference();
            AudioChapter audio = getChapterEntry(chapter);
            markPlayerReady();
            restorePosition(chapter, audio, player);
            // Runs after restorePosition, so the filler is added at the end of the chain once the
            // file's real duration is known.
            appendSilenceFiller(audio, player);
        }
        return result;
    }

    /**
     * Rebuilds the controller's chain for a chapter: one ChapterPlayer per file (or one for a
     * single file), with the first prepared synchronously and the second preloaded. A chapter
     * without a file gets a silent filler instead, lasting its timed duration or 5000 ms when it
     * has no timing, and that always counts as PREPARED.
     */
    private AudioResult prepareChapterAudio(Verse chapter, AudioChapter audio) {
        AudioController audioController = getAudioController();
        audioController.reset();
        // Cleared here and set again by setPlayerSource if a file turns out to be missing from the
        // device.
        setDownloadNeeded(false);
        AudioResult result;
        if (audio.hasAudioFile()) {
            if (audio.hasMultipleFiles()) {
                for (ResourceSpec file : audio.getFiles()) {
                    audioController.addPlayer().setFile(file);
                }
            } else if (audio.hasFile()) {
                audioController.addPlayer().setFile(audio.getAudioFile());
            }
            result = preparePlayer(audioController.getCurrent(), false);
            prepareNextPlayer();
        } else {
            createFillerPlayer(!audio.hasTimedEntry() ? 5000 : audio.getTiming().getDuration());
            result = AudioResult.PREPARED;
        }
        return result;
    }

    /**
     * Sets the player's data source from the file's location and prepares it. The secondary path
     * is used when present. Assets are opened through a file descriptor; folder files are read by
     * path and raise a file-not-found message if absent; downloaded and FCBH files that are absent
     * mark the download as needed and return DOWNLOAD_NEEDED. The result is PREPARED only after a
     * synchronous prepare, NONE after an asynchronous one or when no source was set, and an error
     * value when opening or preparing fails.
     */
    private AudioResult setPlayerSource(ResourceSpec file, MediaPlayer player, boolean async) {
        boolean sourceSet = false;
        AudioResult result = AudioResult.NONE;
        ContentEntry source = getAudioSource(file);
        String fileName;
        if (file.hasSecondaryPath()) {
            fileName = file.getSecondaryPath();
        } else {
            fileName = file.getPrimaryPath();
        }
        // A file without a matching source is looked for in the app's assets.
        ContentKind type = source != null ? source.getKind() : ContentKind.ASSETS;
        switch (type) {
            case ASSETS: {
                String path = getAudioDownloader().getAssetPath(fileName);
                try {
                    AssetManager manager = getAssetManager();
                    if (manager != null) {
                        AssetFileDescriptor descriptor = manager.openFd(path);
                        player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                                descriptor.getLength());
                        // The player keeps its own reference to the data after setDataSource
                        // returns, so the descriptor can be closed at once.
                        descriptor.close();
                        sourceSet = true;
                    } else {
                        Log.e("Audio", "Could not access app assets to find audio file");
                        sourceSet = false;
                    }
                    // This break leaves the switch; with no asset manager the source stays unset
                    // and the result stays NONE.
                    break;
                } catch (FileNotFoundException e1) {
                    showMessage("Failed to open audio file: " + e1.getMessage());
                    Log.e("Audio", "Failed to open audio file: " + e1.getMessage());
                    result = AudioResult.FILE_NOT_FOUND;
                    break;
                } catch (IOException e1) {
                    Log.e("Audio", "Error setting data source to " + path);
                    result = AudioResult.IO_ERROR;
                    break;
                }
            }
            // Nothing is loaded for this kind, so the source stays unset and the result is NONE.
            case EXPANSION_FILE:
                break;
            case FOLDER: {
                String path = getAudioDownloader().getFilePath(getProjectBook(), source, fileName);
                if (StringUtils.isNotEmpty(path)) {
                    String uri = "file://" + path;
                    try {
                        player.setDataSource(uri);
                        sourceSet = true;
                        break;
                    } catch (IOException e1) {
                        Log.e("Audio", "Error setting data source to " + path);
                        result = AudioResult.IO_ERROR;
                        break;
                    }
                }
                // Reached only when the folder file has no path on the device.
                showFileNotFound(fileName);
                break;
            }
            case DOWNLOAD:
            case FCBH: {
                String path = getAudioDownloader().getFilePath(getProjectBook(), source, fileName);
                if (StringUtils.isNotEmpty(path)) {
                    String uri = "file://" + path;
                    try {
                        player.setDataSource(uri);
                        sourceSet = true;
                        break;
                    } catch (IOException e1) {
                        Log.e("Audio", "Error setting data source to " + path);
                        result = AudioResult.IO_ERROR;
                        break;
                    }
                }
                // The flag is stored in preferences, where isDownloadNeeded and the Play button
                // read it.
                setDownloadNeeded(true);
                result = AudioResult.DOWNLOAD_NEEDED;
                break;
            }
            default:
                break;
        }
        // Volume and playback options are applied even when no source could be set.
        getAudioController().applyPlaybackOptions(player, file.getVolume());
        if (sourceSet) {
            try {
                if (async) {
                    player.prepareAsync();
                } else {
                    player.prepare();
                    result = AudioResult.PREPARED;
                }
                // A freshly loaded source counts as a new start, so the next resumePlayback
                // restarts the top-image transition instead of continuing it.
                pausedByUser = false;
            } catch (IOException e1) {
                Log.e("Audio", "Failed to prepare audio file: " + e1.getMessage());
                showMessage("Failed to prepare audio file");
                result = AudioResult.IO_ERROR;
            }
        }
        return result;
    }

    /**
     * Adds a pager to the pane layout with the given weight. The id is offset by the parent's
     * child count, so the pagers in one parent (which has the divider between them) get different
     * ids; swiping is disabled if the project locks swiping.
     */
    private SwipeablePager createPager(LinearLayout parent, float weight) {
        SwipeablePager pager = new SwipeablePager(getActivity());
        pager.setId(453543 + parent.getChildCount());
        pager.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, weight));
        pager.setPadding(0, 0, 0, 0);
        pager.setSwipeable(!getProject().isSwipeLocked());
        parent.addView(pager);
        return pager;
    }

    private ChapterPagerAdapter createPagerAdapter(Project2 collection, int chapterCount, int paneIndex) {
        return new ChapterPagerAdapter(getScriptureApp(), getChildFragmentManager(), getProject(), collection,
                chapterCount, paneIndex);
    }

    /**
     * Appends a new ChapterPlayer holding the given player to the end of the controller's chain;
     * returns null when there is no controller.
     */
    private ChapterPlayer attachPlayer(MediaPlayer player) {
        ChapterPlayer result = null;
        AudioController audioController = getAudioController();
        if (audioController != null) {
            result = audioController.addPlayer();
            result.setPlayer(player);
        }
        return result;
    }

    /**
     * The audio source of a chapter's main file, or null when the chapter has no file.
     */
    private ContentEntry getChapterAudioSource(AudioChapter audio) {
        return audio.hasFile() ? getAudioSource(audio.getAudioFile()) : null;
    }

    private ContentEntry getAudioSource(ResourceSpec file) {
        return getProject().findAudioSource(file);
    }

    // direction: 0 = start of verse, 1 = previous phrase, 2 = next phrase, 3 = next verse
    private void moveToSegment(int direction, MediaPlayer player) {
        Verse verse = getStartReference();
        AudioChapter audio = getChapterEntry(verse);
        if (audio != null) {
            PhraseList segments = audio.getPhrases();
            StyleMap styleMap = getProjectConfig().getStyleMap();
            int posBegin;
            // -1 when nothing is selected, so "next phrase" lands on index 0 and "previous phrase"
            // finds nothing.
            if (currentSegment != null) {
                posBegin = segments.indexOf(currentSegment);
            } else {
                posBegin = -1;
            }
            String verseText = verse.getFirstVerseText();
            boolean hasText = StringUtils.isNotEmpty(verseText);
            boolean resume = isPlayerPlaying();
            if (resume) {
                pausePlayback();
            }
            String section;
            // Reduces the current position to a verse id: a phrase id is turned into its verse id,
            // other text is looked up as a phrase first, and text with no matching phrase becomes
            // empty.
            if (currentSegment == null) {
                section = verseText;
            } else {
                section = currentSegment.getId();
            }
            if (StringUtils.isPhraseId(section)) {
                section = StringUtils.toVerseId(section);
            } else if (hasText) {
                if (StringUtils.isNotEmpty(section) && !StringUtils.isPhraseId(section)) {
                    Phrase segment = segments.findById(section);
                    if (segment != null) {
                        section = segment.getId();
                    } else {
                        section = "";
                    }
                    if (StringUtils.isPhraseId(section)) {
                        section = StringUtils.toVerseId(section);
                    }
                }
            }
            Phrase selected;
            switch (direction) {
                // With verse text, finds the start of the section holding the current verse; if
                // already at that start, it takes the section before. A section starting at the
                // chapter's first verse selects the first phrase; any other selects the phrase of
                // the verse just before that section start. Without verse text, it goes back to
                // the first phrase unless already there, in which case nothing is selected and the
                // previous chapter is used.
                case 0:
                    if (hasText) {
                        String prevSection = verse.getSectionStartVerse(section, styleMap);
                        if (StringUtils.isNotEmpty(prevSection) && prevSection.equals(section)) {
                            String phraseId = verse.getVerseBefore(section);
                            if (StringUtils.isNotEmpty(phraseId)) {
                                prevSection = verse.getSectionStartVerse(phraseId, styleMap);
                            } else {
                                prevSection = "";
                            }
                        }
                        if (StringUtils.isNotEmpty(prevSection)) {
                            if (prevSection.equals(verseText)) {
                                selected = segments.getFirst();
                                break;
                            }
                            selected = segments.findById(verse.getVerseBefore(prevSection));
                            break;
                        }
                        selected = null;
                        break;
                    }
                    if (posBegin > 0) {
                        selected = segments.getFirst();
                        break;
                    }
                    selected = null;
                    break;
                case 1:
                    if (--posBegin >= 0) {
                        selected = segments.get(posBegin);
                        break;
                    }
                    selected = null;
                    break;
                case 2:
                    posBegin++;
                    if (posBegin < segments.size()) {
                        selected = segments.get(posBegin);
                        break;
                    }
                    selected = null;
                    break;
                case 3:
                    // The phrase whose id is the last verse of the current section; with nothing
                    // selected yet, the first phrase.
                    if (audio.hasPhrases()) {
                        if (currentSegment == null) {
                            selected = segments.getFirst();
                            break;
                        }
                        selected = segments.findById(verse.getSectionEndVerse(section, styleMap));
                        break;
                    }
                    selected = null;
                    break;
                default:
                    selected = null;
                    break;
            }
            // Removes the old highlight before either branch below sets a new one.
            clearHighlights();
            if (selected != null) {
                selectSegment(player, selected);
            } else {
                // No phrase in this chapter fits, so the previous or next chapter with audio is
                // loaded without playing (the Verse is null when that chapter has no audio, and
                // then nothing is selected).
                currentSegment = null;
                switch (direction) {
                    case 0: {
                        Verse previousVerse = goToPreviousAudioChapter(false);
                        if (previousVerse != null) {
                            AudioChapter previousChapter = getChapterEntry(previousVerse);
                            if (previousChapter != null && previousChapter.hasPhrases()) {
                                PhraseList prevSegments = previousChapter.getPhrases();
                                String prevSection = previousVerse.getLastSectionStartVerse(styleMap);
                                // In the previous chapter, goes to the last section start: its
                                // first phrase if that section starts at the chapter's first
                                // verse, the phrase of the verse before the section start
                                // otherwise, or the first phrase if no section start is found.
                                Phrase target = StringUtils.isNotEmpty(prevSection)
                                        ? prevSection.equals(previousVerse.getFirstVerseText()) ? prevSegments.getFirst()
                                        : prevSegments.findById(previousVerse.getVerseBefore(prevSection))
                                        : prevSegments.getFirst();
                                selectSegment(getMediaPlayer(), target);
                            }
                        }
                        break;
                    }
                    case 1: {
                        Verse previousVerse = goToPreviousAudioChapter(false);
                        if (previousVerse != null) {
                            AudioChapter previousChapter = getChapterEntry(previousVerse);
                            if (previousChapter != null && previousChapter.hasPhrases()) {
                                Phrase target = previousChapter.getPhrases().getLast();
                                selectSegment(getMediaPlayer(), target);
                            }
                        }
                        break;
                    }
                    case 2:
                    case 3: {
                        Verse nextVerse = goToNextAudioChapter(false);
                        if (nextVerse != null) {
                            AudioChapter nextChapter = getChapterEntry(nextVerse);
                            if (nextChapter != null && nextChapter.hasPhrases()) {
                                Phrase target = nextChapter.getPhrases().getFirst();
                                selectSegment(getMediaPlayer(), target);
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
            // Playback resumes from the chosen phrase only if it was playing when navigation
            // began.
            if (resume) {
                resumePlayback();
            }
        }
    }

    private void seekPlayer(MediaPlayer player, int offset) {
        if (player != null) {
            player.seekTo(offset);
        }
    }

    /**
     * Marks the current ChapterPlayer as started and starts the players present. With both
     * players, and the auto-play state not PLAYING, the background player starts first and the
     * main player 1000 ms later on a timer; when that state is PLAYING only the main player is
     * started and the background player is left as it is.
     */
    private void resumePlayers(MediaPlayer primaryPlayer, MediaPlayer secondPlayer) {
        boolean hasPrimary = primaryPlayer != null;
        boolean hasSecond = secondPlayer != null;
        if (hasPrimary) {
            getAudioController().getCurrent().markStarted();
        }
        if (hasPrimary && hasSecond) {
            PlaybackState state = getAutoPlayState();
            switch (state) {
                case PLAYING:
                    primaryPlayer.start();
                    break;
                default:
                    secondPlayer.start();
                    startPlayerAfterDelay(1000);
                    break;
            }
        } else if (hasPrimary) {
            primaryPlayer.start();
        } else if (hasSecond) {
            secondPlayer.start();
        }
    }

    /**
     * Seeks to the phrase's offset, remembers it and highlights it with mode 2; a null phrase
     * leaves the player where it is, clears the selection and highlights nothing.
     */
    private void selectSegment(MediaPlayer player, Phrase phrase) {
        if (phrase != null) {
            seekPlayer(player, phrase.getOffset());
        }
        currentSegment = phrase;
        highlightSegment(currentSegment, 2);
    }

    /**
     * Pages to another chapter of the same book while audio is playing. The play state is read
     * before anything is stopped, because releasing resources and pausing change it. The target
     * chapter's play mode decides the background audio: CONTINUE_FROM_PREVIOUS leaves it running,
     * PLAY_FILE stops everything and loads that chapter's background, any other mode stops
     * everything. If audio was playing, resumeHighlighting runs 2000 ms later, after the smooth
     * page scroll.
     */
    private void playChapterAt(MediaPlayer player, Document book, int chapterNumber) {
        boolean isPlaying = getPlayState() == PlaybackState.PLAYING;
        releaseAudioResources();
        if (AudioController.isPlaying(player)) {
            player.pause();
        }
        Verse chapter = book.getPage(chapterNumber);
        if (chapter != null) {
            AudioChapter src = chapter.getAudio();
            if (src != null) {
                PlayMode csType = src.getPlayMode();
                switch (csType) {
                    case CONTINUE_FROM_PREVIOUS:
                        break;
                    case PLAY_FILE:
                        stopAudioAndBackground();
                        prepareBackgroundAudio(chapter);
                        break;
                    default:
                        stopAudioAndBackground();
                        break;
                }
            } else {
                stopAudioAndBackground();
            }
            setCurrentChapter(chapter);
            syncPagers(true);
            if (isPlaying) {
                postResumeHighlighting(2000);
            }
        }
    }

    /**
     * Collapses one pane to a 1 px strip with weight 0 and gives the other weight 1. The primary
     * pane's size is saved first so a later tap on the handle can restore it; the strip is 1 px
     * high in portrait, where panes are stacked, and 1 px wide in landscape.
     */
    private void swapPaneWeights(View expandedPane, View collapsedPane) {
        paneSize = getPaneDimension();
        LinearLayout.LayoutParams parms2 = (LinearLayout.LayoutParams) collapsedPane.getLayoutParams();
        LinearLayout.LayoutParams parms1 = (LinearLayout.LayoutParams) expandedPane.getLayoutParams();
        parms2.weight = 0;
        parms1.weight = 1;
        if (isPortrait())
            parms2.height = 1;
        else
            parms2.width = 1;
        collapsedPane.setLayoutParams(parms2);
        expandedPane.setLayoutParams(parms1);
        updateSeparatorPosition();
    }

    /**
     * Removes a global-layout listener by the method name the running API level provides; the
     * older name is used below API 16.
     */
    @SuppressLint("NewApi")
    public static void removeLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        } else {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        }
    }

    /**
     * Caption for the current phrase, placed at the bottom of the pane frame with side margins of
     * 10% of the screen width. It starts empty and INVISIBLE; showPhraseText shows it and
     * clearTitleLabel hides it again.
     */
    private void createTitleLabel(FrameLayout layout) {
        titleLabel = new TextView(getActivity());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-2, -2);
        int margin = (int) (getScreenWidth() * 0.1);
        params.setMargins(margin, 0, margin, 100);
        params.gravity = 81;
        titleLabel.setLayoutParams(params);
        titleLabel.setGravity(17);
        titleLabel.setPadding(20, 6, 20, 6);
        FontManager.INSTANCE.applyStyleToView(getProject(), titleLabel, "ui.selector.book", getActivity());
        titleLabel.setText("");
        titleLabel.setVisibility(4);
        layout.addView(titleLabel);
    }

    /**
     * Reloads the icon resource for every tint, so each call starts from the untinted drawable; a
     * null button is ignored.
     */
    private void tintButton(ImageButton button, int iconRes, int color) {
        if (button != null) {
            button.setImageDrawable(ViewUtils.tintDrawable(ResourcesCompat.getDrawable(getResources(), iconRes,
                    null), color));
        }
    }

    private void setButtonVisible(ImageButton button, boolean visible) {
        if (button != null) {
            button.setVisibility(visible ? 0 : 8);
        }
    }

    /**
     * Styles a highlight chip with the style's background colour for the current theme (white when
     * no style key is given) and a 1 px border that is white on the Dark theme and gray otherwise.
     * The tag holds the number parsed from the style key; bindButtonClick treats a positive tag as
     * a highlight style id and anything else as removal.
     */
    @SuppressLint("NewApi")
    private void addFormatOption(LinearLayout parent, FormatChip chip, String styleKey) {
        String modeKey = getProjectConfig().getTheme();
        String bgColor = StringUtils.isNotEmpty(styleKey)
                ? getProjectConfig().formatMarkerByKey(styleKey, "background-color", modeKey) : "#FFFFFF";
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Color.parseColor(bgColor));
        shape.setCornerRadius(5.0F);
        shape.setStroke(1, modeKey.equals("Dark") ? Color.WHITE : Color.GRAY);
        ViewUtils.setBackground(chip, shape);
        chip.setTag(Integer.valueOf(StringUtils.parseNumber(styleKey)));
        parent.addView(chip);
        bindButtonClick(chip);
    }

    /**
     * A positive tag applies that highlight style to the selection, anything else removes the
     * highlight; either way the selection bars are hidden afterwards.
     */
    private void bindButtonClick(FormatChip chip) {
        chip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int styleId = (Integer) v.getTag();
                if (styleId > 0) {
                    selectedTextListener.applyHighlight(styleId);
                } else {
                    selectedTextListener.removeHighlight();
                }
                hideTextSelectBars();
            }
        });
    }

    /**
     * Applies the font size to the pages on either side of the current one, skipping positions
     * outside the adapter.
     */
    private void applyFontSizeToNeighbors(SwipeablePager pager, int fontSize) {
        if (pager != null) {
            ChapterPagerAdapter adapter = (ChapterPagerAdapter) pager.getAdapter();
            int position = pager.getCurrentItem();
            if (position > 0)
                applyFontSizeAt(pager, position - 1, fontSize);
            if (position < adapter.getCount() - 1)
                applyFontSizeAt(pager, position + 1, fontSize);
        }
    }

    /**
     * Only a resumed fragment is updated.
     */
    private void applyFontSizeAt(SwipeablePager pager, int pos, int fontSize) {
        ChapterFragment fragment = (ChapterFragment) pager.getAdapter().instantiateItem(pager, pos);
        if (fragment != null && fragment.isResumed()) {
            fragment.setFontSize(fontSize);
        }
    }

    /**
     * Configures a pager for a book: background colour, page transformer, adapter and starting
     * page, followed by a scroller whose duration can be changed. For the primary pager it also
     * decides whether audio is on: a book with audio turns it on for picture stories and
     * audio-only books, a book without audio turns it off, and the audio bar is then built. A book
     * whose current chapter has no page locks the pager instead.
     */
    private void setupPager(SwipeablePager pager, ChapterPagerAdapter chapterPager, Document book) {
        boolean bPrimary = (pager == primaryPager);
        // Landscape picture stories use a black background behind the overlay bars; other books
        // use the pane's style colour, falling back to -1 when that cannot be parsed.
        if (Document.isPictureStoryDocument(book) && isLandscape()) {
            pager.setBackgroundColor(Color.BLACK);
        } else {
            String styleId = getUiStyleKey(pager);
            pager.setBackgroundColor(ColorUtils.parseColor(getProjectConfig().formatMarkerDefault(styleId, "background-color"), -1));
        }
        pageTransition = getPageTransition();
        if (pageTransition != null) {
            pager.setPageTransformer(false, pageTransition);
        }
        if (bPrimary) {
            if (book != null && book.hasAudio()) {
                if (!getAudioController().isEnabled() && (book.isPictureStory() || book.isAudioOnly())) {
                    getAudioController().setEnabled(true);
                }
            } else {
                getAudioController().setEnabled(false);
            }
            initAudioBar();
        }
        pager.setAdapter(chapterPager);
        int pos = findChapterPositionForDocument(book);
        // A position of -1 means the current chapter is not in this book (or is hidden), so the
        // pager is locked on its current page.
        if (pos >= 0) {
            pager.setSwipeable(true);
            pager.setCurrentItem(pos, false);
        } else if (bPrimary) {
            disablePrimaryPager();
        } else if (pager == secondaryPager) {
            disableSecondaryPager();
        }
        // Swap in a scroller whose duration can be changed
        try {
            pagerScrollerField = ViewPager.class.getDeclaredField("mScroller");
            pagerScrollerField.setAccessible(true);
            DecelerateInterpolator sInterpolator = new DecelerateInterpolator();
            pagerScroller = new FixedSpeedScroller(pager.getContext(), sInterpolator);
            setScrollDurationDefault();
            pagerScrollerField.set(pager, pagerScroller);
        } catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException ignored) {
        }
    }

    /**
     * Attaches an analytics callback built on the app's style source; setAnalyticsInfo fills in
     * its parameters when a chapter is loaded.
     */
    private void bindPlayerCallbacks(PlaybackMediaPlayer player) {
        if (player != null) {
            StyleSource analytics = getScriptureApp().getStyleSource();
            player.setCallback(new CallbackAdapter(analytics));
        }
    }

    // Plays a silent filler so that a chapter lasts as long as its timing says
    private void prepareFillerPlayer(ChapterPlayer chapterPlayer) {
        MediaPlayer player = chapterPlayer.getPlayer();
        setCompletionListener(player);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                AudioController audioController = BookFragment.this.getAudioController();
                ChapterPlayer current = audioController.getCurrent();
                current.setPrepared(true);
                current.markStarted();
                int duration = mediaPlayer.getDuration();
                int cutoff = Math.max(0, duration - current.getTargetDuration());
                if (cutoff > 0 && cutoff < duration) {
                    BookFragment.this.seekPlayer(mediaPlayer, cutoff);
                    audioController.setOffset(audioController.getOffset() - cutoff);
                }
                BookFragment.this.getMediaPlayer().start();
            }
        });
        try {
            player.prepareAsync();
        } catch (Exception e1) {}
    }

    /**
     * Slides the bottom bar down by its own height over 1500 ms after the given delay, and the top
     * bar up when the action bar is hidden; setFillAfter keeps them off-screen once the animation
     * ends. barHidden is set at once, not when the animation finishes.
     */
    private void hideBarsAnimated(PlaybackState state, int delay) {
        if (progressSeekBar != null && barLayout != null) {
            TranslateAnimation animation = new TranslateAnimation(0.0F, 0.0F, 0.0F, barLayout.getHeight());
            animation.setDuration(1500L);
            animation.setStartOffset(delay);
            animation.setFillAfter(true);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {}

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationStart(Animation animation) {}
            });
            if (topBarLayout != null && !isActionBarVisible()) {
                TranslateAnimation topAnimation = new TranslateAnimation(0.0F, 0.0F, 0.0F, -topBarLayout.getHeight());
                topAnimation.setDuration(1500L);
                topAnimation.setStartOffset(delay);
                topAnimation.setFillAfter(true);
                topBarLayout.clearAnimation();
                topBarLayout.startAnimation(topAnimation);
            }
            barLayout.clearAnimation();
            barLayout.startAnimation(animation);
            barHidden = true;
        }
    }

    /**
     * Shows the download message and starts polling the download. The current book id and chapter
     * number are captured (an empty id and chapter 1 when there is none) so that on completion the
     * audio is reloaded only if the reader is still on that chapter.
     */
    private void startDownloadProgress(AudioDownloadItem item, String folder) {
        String title = getDownloadTitle(item);
        String url = item.getFile().getUrl();
        showStyledMessage(getProject(), title, "ui.message-box");
        String currentBookId = getProject().getCurrentBook() != null ? getProject().getCurrentBook().getBookId() : "";
        int chapterNumber = getProject().getCurrentChapter() != null ? getProject().getCurrentChapter().getVerse() : 1;
        downloadTask = new DownloadPollTask(currentBookId, chapterNumber);
        downloadTask.execute(new String[]{url, folder});
    }

    /**
     * Starts a download for one file, depending on its source: a DOWNLOAD source gets its URL
     * built from the primary path; an FCBH source uses its URL if it already has one and otherwise
     * fetches the paths first. Other source kinds are not downloaded.
     */
    private void downloadAudio(AudioDownloadItem item, boolean showProgress) {
        ResourceSpec file = item.getFile();
        ContentEntry source = getAudioSource(file);
        switch (source.getKind()) {
            case DOWNLOAD:
                file.setUrl(getAudioDownloader().buildDownloadUrl(source, file.getPrimaryPath()));
                enqueueDownload(item, showProgress);
                break;
            case FCBH:
                if (file.hasUrl()) {
                    enqueueDownload(item, showProgress);
                    break;
                }
                fetchFcbhAudioPaths(source, item, showProgress);
                break;
            default:
                break;
        }
    }

    private void queueDownloadBatch(DownloadBatch downloadBatch) {
        AudioDownloader files = getAudioDownloader();
        if (files != null) {
            files.queueDownloads(downloadBatch);
        }
    }

    private void unhighlightSegment(Phrase segment) {
        if (segment != null) {
            clearTextHighlight(segment.getElementId());
        }
    }

    private void highlightSegment(Phrase segment, int mode) {
        if (segment != null) {
            highlightText(segment.getElementId(), mode);
        }
    }

    /**
     * Adds a silent player after the main file when the chapter's timing runs longer than the
     * file: a 95000 ms timing with an 80000 ms file gets a 15000 ms filler. The filler is prepared
     * only when its turn comes (see onPlaybackCompleted).
     */
    private void appendSilenceFiller(AudioChapter src, MediaPlayer player) {
        if (src.hasTimedEntry()) {
            int duration = player.getDuration();
            int remaining = src.getTiming().getDuration() - duration;
            if (remaining > 0) {
                ChapterPlayer chapterPlayer = attachPlayer(createSilencePlayer(remaining));
                chapterPlayer.setTargetDuration(remaining);
                chapterPlayer.setSilent(true);
            }
        }
    }

    /**
     * Single pane: one pager showing the project's first collection, filling the layout.
     */
    private void createSinglePane(Document book, LinearLayout layout) {
        primaryPager = createPager(layout, 1.0F);
        primaryAdapter = createPagerAdapter(getProject().getProjects().get(0), countChapters(book), 0);
        setupPager(primaryPager, primaryAdapter, book);
        addPrimaryPageListener();
    }

    /**
     * Two panes stacked in portrait or side by side in landscape, with a divider between them and
     * a drag handle laid over the frame. The saved size option is the secondary pane's share in
     * percent (0 means 50), so a value of 30 gives weights 0.7 and 0.3. The handle is positioned
     * once, after the first layout pass, when the pagers have been measured, and the listener
     * removes itself.
     */
    private void createTwoPanes(Document primaryBook, Document secondaryBook, LinearLayout layout) {
        String sizeKey = isPortrait() ? "size-portrait" : "size-landscape";
        int size = getProjectConfig().getLayouts().findByMode(PaneLayout.TWO_PANE).getOptions().getInt(sizeKey);
        float secondaryWeight = (float) ((size == 0 ? 50 : size) / 100.0);
        primaryPager = createPager(layout, 1.0F - secondaryWeight);
        paneDivider = new View(getActivity());
        // Divider thickness in dp from the style, 2 when missing or not positive; it spans the
        // full width in portrait and the full height in landscape.
        int lineWidth = getProjectConfig().getMarkerInt("ui.pane-separator-line", "width");
        if (lineWidth <= 0) {
            lineWidth = 2;
        }
        int width = isPortrait() ? ViewGroup.LayoutParams.MATCH_PARENT : dpToPx(lineWidth);
        int height = isPortrait() ? dpToPx(lineWidth) : ViewGroup.LayoutParams.MATCH_PARENT;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        paneDivider.setLayoutParams(params);
        layout.addView(paneDivider);
        createSeparatorHandle();
        primaryPager.setSizeChangedListener(this);
        secondaryPager = createPager(layout, secondaryWeight);
        paneContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                BookFragment.removeLayoutListener(BookFragment.this.paneContainer, this);
                BookFragment.this.updateSeparatorPosition();
            }
        });
        primaryAdapter = createPagerAdapter(getPrimaryCollection(), countChapters(primaryBook), 0);
        setupPager(primaryPager, primaryAdapter, primaryBook);
        addPrimaryPageListener();
        secondaryAdapter = createPagerAdapter(getSecondaryCollection(), countChapters(secondaryBook), 1);
        setupPager(secondaryPager, secondaryAdapter, secondaryBook);
        addSecondaryPageListener();
    }

    /**
     * Fills in the text of each phrase in the chapter, using the configured phrase-end characters
     * to split verses.
     */
    private void splitPhrases(Document book, Verse chapter, AudioChapter audio) {
        Settings options = new Settings();
        options.setPhraseEndChars(getConfigSettings().get("audio-phrase-end-chars"));
        options.setDocument(book);
        options.setProject(getProject());
        options.setSplitOutput(true);
        new TextExporter(options, getProjectConfig().getStyleMap()).fillPhraseValues(book, chapter);
    }

    /**
     * Shows the phrase's text as a caption, splitting the chapter's phrases the first time they
     * are needed. The bottom margin becomes 40 px while a caption shows; an empty phrase text
     * hides the caption.
     */
    private void showPhraseText(Document book, Verse chapter, AudioChapter audio, Phrase phrase) {
        if (titleLabel != null) {
            if (!audio.getPhrases().isSplit()) {
                splitPhrases(book, chapter, audio);
            }
            String text = phrase.getText();
            if (StringUtils.isNotEmpty(text)) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) titleLabel.getLayoutParams();
                layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, 40);
                titleLabel.setVisibility(0);
                titleLabel.setText(text);
                titleLabel.requestLayout();
            } else {
                clearTitleLabel();
            }
        }
    }

    /**
     * Resumes from the seek bar when it is showing and has been moved off zero (the user may have
     * dragged it before pressing Play); otherwise starts from the go-to reference or the chapter's
     * phrase.
     */
    private void restorePosition(Verse chapter, AudioChapter audio, MediaPlayer player) {
        if (isSeekBarShown(chapter) && hasSeekProgress()) {
            seekToProgress(progressSeekBar.getProgress());
        } else {
            seekToStartPhrase(chapter, audio, player);
        }
    }

    /**
     * Asks the library for the audio locations and then the file paths of the current book, with a
     * progress display when playback should follow. Each failure callback hides progress, logs and
     * shows the localised failure message. When paths arrive, each is turned into a URL on the
     * first location, stored on its chapter's audio file and cached; afterwards the requested file
     * is played if it is now on the device, or queued for download.
     */
    private void fetchFcbhAudioPaths(ContentEntry source, AudioDownloadItem downloadItem, boolean startPlayback) {
        com.faithcomesbyhearing.dbt.d.a(source.getApiKey());
        if (startPlayback) {
            showProgress();
        }
        // The anonymous object's a(Exception) is the failure callback and a(List) receives the
        // locations; an empty or null list is treated as a failure too.
        com.faithcomesbyhearing.dbt.d.a(new com.faithcomesbyhearing.dbt.a.a() {
            @Override
            public void a(Exception e1) {
                BookFragment.this.hideProgress();
                Log.e("AB-Audio", "Failed to get audio location from DBP.");
                BookFragment.this.showMessage(BookFragment.this.getLocalizedString("Audio_Fail_DBT_Location"));
            }

            @Override
            public void a(List<AudioLocation> list) {
                if (list != null && !list.isEmpty()) {
                    AudioLocation location = list.get(0);
                    com.faithcomesbyhearing.dbt.d.a(BookFragment.this.getAudioSource(downloadItem.getFile()).getDamId(),
                            BookFragment.this.getActiveBook().getFormattedShortTitle(), "",
                            new com.faithcomesbyhearing.dbt.a.b() {
                        private String buildUrl(AudioLocation location, AudioPath path) {
                            return new StringBuilder(location.getProtocol()).append("://").append(location.getBaseUrl())
                                    .append("/").append(path.getPath()).toString();
                        }

                        @Override
                        public void a(Exception e1) {
                            BookFragment.this.hideProgress();
                            Log.e("AB-Audio", "Failed to get audio paths from DBP.");
                            BookFragment.this.showMessage(BookFragment.this.getLocalizedString("Audio_Fail_DBT_Location"));
                        }

                        @Override
                        public void a(List<AudioPath> paths) {
                            if (paths != null && !paths.isEmpty()) {
                                FcbhAudioCache cache = BookFragment.this.getAudioDownloader().getFcbhCache();
                                Document book = BookFragment.this.getActiveBook();
                                for (AudioPath path : paths) {
                                    String chapterId = path.getChapterId();
                                    String url = buildUrl(location, path);
                                    Verse chapter = book.getPageByText(chapterId);
                                    AudioChapter audio = BookFragment.this.getChapterEntry(chapter);
                                    if (audio != null) {
                                        // The URL's file name is stored with setPath(..., true),
                                        // and whatever getSecondaryPath then returns is what the
                                        // cache keeps for the chapter.
                                        audio.getAudioFile().setPath(StringUtils.getFileName(url), true);
                                        audio.getAudioFile().setUrl(url);
                                        cache.put(book, chapter, audio.getAudioFile().getSecondaryPath());
                                    }
                                }
                                cache.save();
                                Log.i("AB-Audio", "Retrieved audio paths for " + BookFragment.this.getActiveBook().getBookId() + " from DBP.");
                                BookFragment.this.hideProgress();
                                // If the file is already on the device, the audio is loaded (only
                                // when playback was asked for); otherwise a download is queued for
                                // it.
                                if (StringUtils.isNotEmpty(BookFragment.this.getAudioDownloader().getFilePath(BookFragment.this.getActiveBook(),
                                        BookFragment.this.getAudioSource(downloadItem.getFile()), downloadItem.getFile().getSecondaryPath()))) {
                                    if (startPlayback) {
                                        BookFragment.this.setDownloadNeeded(false);
                                        BookFragment.this.loadAudio();
                                    }
                                } else {
                                    BookFragment.this.enqueueDownload(downloadItem, startPlayback);
                                }
                            } else {
                                BookFragment.this.hideProgress();
                                Log.e("AB-Audio", "Failed to get audio paths for " + BookFragment.this.getActiveBook().getBookId() + " from DBP.");
                                BookFragment.this.showMessage(BookFragment.this.getLocalizedString("Audio_Fail_DBT_Location"));
                            }
                        }
                    });
                } else {
                    BookFragment.this.hideProgress();
                    Log.e("AB-Audio", "Failed to get audio location from DBP.");
                    BookFragment.this.showMessage(BookFragment.this.getLocalizedString("Audio_Fail_DBT_Location"));
                }
            }
        });
    }

    /**
     * Fills the analytics callback's params and properties with the same five values when
     * analytics are on and the player supports them. The DAM id comes from the source, or the
     * file's book code when the source has none; the book abbreviation falls back to its name.
     */
    private void setAnalyticsInfo(ContentEntry source, AudioChapter audio, Verse chapter) {
        MediaPlayer player = getMediaPlayer();
        if (getProjectConfig().getAnalytics().isEnabled() && player instanceof PlaybackMediaPlayer) {
            Project project = getProject();
            Document book = project.getCurrentBook();
            Project2 collection = project.getCollection(book);
            if (collection != null) {
                String collectionId = collection.getId();
                String damId = source != null ? source.getDamId() : null;
                if (StringUtils.isEmpty(damId)) {
                    damId = audio.getAudioFile().getBookCode();
                }
                String abbreviation;
                if (book.hasAbbreviation()) {
                    abbreviation = book.getAbbreviation();
                } else {
                    abbreviation = book.getName();
                }
                Metadata params = new Metadata();
                params.putString("damId", damId).putString("bookCol", collectionId).putString("bookId", book.getBookId()).putString("bookAbbrev", abbreviation).putString("chapter", chapter.getVerseString());
                Metadata properties = new Metadata();
                properties.putString("damId", damId).putString("bookCol", collectionId).putString("bookId", book.getBookId()).putString("bookAbbrev", abbreviation).putString("chapter", chapter.getVerseString());
                ((CallbackAdapter) ((PlaybackMediaPlayer) player).getCallback()).setParams(params).setProperties(properties);
            }
        }
    }

    /**
     * Decides whether the chapter seek bar shows. The style defaults to SHOW_IF_NO_TIMING_INFO:
     * shown for a chapter with audio, no phrase timings and at most one file, so a three-file
     * chapter without timings hides it. SHOW_ALWAYS shows it for any chapter with audio; any other
     * style hides it.
     */
    private boolean isSeekBarShown(Verse chapter) {
        boolean shown = false;
        if (chapter != null) {
            AudioSeekbarStyle configured = AudioSeekbarStyle.fromString(getConfigSettings().get("audio-seekbar-style"));
            AudioSeekbarStyle style = configured == null ? AudioSeekbarStyle.SHOW_IF_NO_TIMING_INFO : configured;
            switch (style) {
                case SHOW_ALWAYS:
                    shown = chapter.hasAudio();
                    break;
                case SHOW_IF_NO_TIMING_INFO:
                    if (chapter.hasAudio()) {
                        AudioChapter audio = getActiveBook().getEntryForPage(chapter);
                        shown = !audio.hasPhrases() ? audio.hasMultipleFiles() ? audio.getFiles().size() <= 1 : true : false;
                    }
                    break;
                default:
                    break;
            }
        }
        return shown;
    }

    /**
     * Returns false after asking for storage permission (request code 201) when the source needs
     * it: folder or download sources need read access, downloadable ones write access. loadAudio
     * then does nothing further until it is called again.
     */
    private boolean checkStoragePermission(ContentEntry source) {
        boolean granted = true;
        if (source != null && (source.isFolderOrDownload() || source.isDownloadable())) {
            PermissionHelper helper = new PermissionHelper(getActivity());
            if (source.isFolderOrDownload() && !helper.hasPermission("android.permission.READ_EXTERNAL_STORAGE")) {
                helper.requestPermission("android.permission.READ_EXTERNAL_STORAGE", 201);
                granted = false;
            } else if (source.isDownloadable() && !helper.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
                helper.requestPermission("android.permission.WRITE_EXTERNAL_STORAGE", 201);
                granted = false;
            }
        }
        return granted;
    }

    /**
     * Clears bar references from an earlier view so the bars are built again in the new root view.
     */
    private void resetBars() {
        barLayout = null;
        textSelectBar = null;
        formatBar = null;
        bottomSeparator = null;
    }

    /**
     * Applies the book's "lock-orientation" feature: portrait or landscape (any case) locks, any
     * other value unlocks, and no value leaves the orientation as it is.
     */
    private void applyOrientationLock() {
        Document book = getActiveBook();
        if (book != null) {
            String orientation = book.getFeatures().get("lock-orientation");
            if (orientation != null) {
                if (orientation.equalsIgnoreCase("portrait")) {
                    lockPortrait();
                } else if (orientation.equalsIgnoreCase("landscape")) {
                    lockLandscape();
                } else {
                    unlockOrientation();
                }
            }
        }
    }

    /**
     * Builds the drag handle and its two thin grip lines over the pane frame. Handle sizes come
     * from the style (12 and 60 dp by default, at least 18 dp below API 14), swapped in portrait
     * so the handle lies along the horizontal divider. All three views share one touch listener so
     * a drag can start on any of them.
     */
    private void createSeparatorHandle() {
        separatorView = new View(getActivity());
        int handleWidth = StringUtils.parseNumber(getProjectConfig().getMarkerValue("ui.pane-separator-handle", "width"));
        if (handleWidth <= 0) {
            handleWidth = 12;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            handleWidth = Math.max(handleWidth, 18);
        }
        int handleHeight = StringUtils.parseNumber(getProjectConfig().getMarkerValue("ui.pane-separator-handle", "height"));
        if (handleHeight <= 0) {
            handleHeight = 60;
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(isPortrait() ? dpToPx(handleHeight) : dpToPx(handleWidth),
                isPortrait() ? dpToPx(handleWidth) : dpToPx(handleHeight));
        separatorView.setLayoutParams(params);
        paneContainer.addView(separatorView);
        separatorGrip = new View(getActivity());
        FrameLayout.LayoutParams gripParams = new FrameLayout.LayoutParams(isPortrait() ? dpToPx(30) : dpToPx(1), isPortrait() ? dpToPx(1) : dpToPx(30));
        separatorGrip.setLayoutParams(gripParams);
        paneContainer.addView(separatorGrip);
        secondGrip = new View(getActivity());
        FrameLayout.LayoutParams secondGripParams = new FrameLayout.LayoutParams(isPortrait() ? dpToPx(30) : dpToPx(1), isPortrait() ? dpToPx(1) : dpToPx(30));
        secondGrip.setLayoutParams(secondGripParams);
        paneContainer.addView(secondGrip);
        View.OnTouchListener listener = createSeparatorTouchListener();
        separatorView.setOnTouchListener(listener);
        separatorGrip.setOnTouchListener(listener);
        secondGrip.setOnTouchListener(listener);
        resetSeparatorColors();
    }

    private void resetSeparatorColors() {
        setSeparatorColors(false);
    }

    /**
     * Places the handle at the primary pager's far edge; it does nothing in single-pane mode,
     * where there is no divider.
     */
    private void updateSeparatorPosition() {
        if (paneDivider != null) {
            layoutSeparator(isPortrait() ? primaryPager.getMeasuredHeight() : primaryPager.getMeasuredWidth());
        }
    }

    /**
     * Drags resize the panes and taps toggle a collapsed pane open. On down, dragStart is the raw
     * coordinate less the pane size: with a 600 px pane and a touch at raw y 620 it is 20, so
     * moving to raw y 500 makes the primary pane 480 px.
     */
    private View.OnTouchListener createSeparatorTouchListener() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                boolean handled = false;
                if (view == BookFragment.this.separatorView || view == BookFragment.this.separatorGrip
                        || view == BookFragment.this.secondGrip) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            BookFragment.this.touchTime = SystemClock.elapsedRealtime();
                            // The size is saved only while both panes are open, so a collapsed
                            // layout does not overwrite the size to restore.
                            if (!BookFragment.this.isSecondaryCollapsed() && !BookFragment.this.isPrimaryCollapsed()) {
                                BookFragment.this.paneSize = BookFragment.this.getPaneDimension();
                            }
                            BookFragment.this.touchX = event.getX();
                            BookFragment.this.touchY = event.getY();
                            if (BookFragment.this.isPortrait()) {
                                BookFragment.this.dragStart = event.getRawY() - BookFragment.this.getPaneDimension();
                            } else {
                                BookFragment.this.dragStart = event.getRawX() - BookFragment.this.getPaneDimension();
                            }
                            BookFragment.this.setSeparatorColors(true);
                            break;
                        }
                        case MotionEvent.ACTION_UP: {
                            // A short release without movement counts as a tap
                            if (BookFragment.this.touchX < event.getX() + 3.0F && BookFragment.this.touchX > event.getX() - 3.0F
                                    && BookFragment.this.touchY < event.getY() + 3.0F && BookFragment.this.touchY > event.getY() - 3.0F
                                    && SystemClock.elapsedRealtime() - BookFragment.this.touchTime < 175L) {
                                if (!BookFragment.this.isSecondaryCollapsed() && !BookFragment.this.isPrimaryCollapsed()) {
                                    if (BookFragment.this.isSwapEnabled()) {
                                        BookFragment.this.collapsePrimaryPane();
                                    }
                                } else {
                                    // One pane is collapsed, so a tap restores the size saved when
                                    // both were open.
                                    BookFragment.this.resizePanes(BookFragment.this.paneSize);
                                }
                            }
                            view.performClick();
                            BookFragment.this.setSeparatorColors(false);
                            break;
                        }
                        case MotionEvent.ACTION_MOVE: {
                            if (BookFragment.this.isPortrait()) {
                                int position = (int) (event.getRawY() - BookFragment.this.dragStart);
                                BookFragment.this.resizePanesVertically(position);
                                break;
                            }
                            int position = (int) (event.getRawX() - BookFragment.this.dragStart);
                            BookFragment.this.resizePanesHorizontally(position);
                            break;
                        }
                        default:
                            break;
                    }
                    handled = true;
                }
                return handled;
            }
        };
    }

    private boolean isSwapEnabled() {
        return false;
    }

    /**
     * The primary pane's measured size along the split: height in portrait, width in landscape.
     */
    private int getPaneDimension() {
        return isPortrait() ? primaryPager.getMeasuredHeight() : primaryPager.getMeasuredWidth();
    }

    /**
     * A pane under 30 px along the split counts as collapsed.
     */
    private boolean isSecondaryCollapsed() {
        return isPortrait() && secondaryPager.getMeasuredHeight() < 30 || isLandscape() && secondaryPager.getMeasuredWidth() < 30;
    }

    private boolean isPrimaryCollapsed() {
        return isPortrait() && primaryPager.getMeasuredHeight() < 30 || isLandscape() && primaryPager.getMeasuredWidth() < 30;
    }

    private void collapsePrimaryPane() {
        swapPaneWeights(secondaryPager, primaryPager);
    }

    /**
     * Weight 1 lets the secondary pager take whatever space the primary pager's fixed size leaves.
     */
    private void expandSecondary() {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) secondaryPager.getLayoutParams();
        layoutParams.weight = 1.0F;
        secondaryPager.setLayoutParams(layoutParams);
        updateSeparatorPosition();
    }

    /**
     * When the primary pager comes to rest, the secondary pager follows it; any scroll unlocks the
     * primary adapter; and a selected page is passed to the activity unless syncPagers is moving
     * the pagers itself.
     */
    private void addPrimaryPageListener() {
        primaryPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                if (BookFragment.this.secondaryPager != null && state == ViewPager.SCROLL_STATE_IDLE) {
                    BookFragment.this.syncSecondaryPager(false);
                }
            }

            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                BookFragment.this.primaryAdapter.setLocked(false);
            }

            @Override
            public void onPageSelected(int position) {
                if (!BookFragment.this.updatingPages) {
                    BookFragment.this.pageListener.onPageSelected(position);
                }
                BookFragment.this.currentPageIndex = position;
            }
        });
    }

    /**
     * When the secondary pager comes to rest, the primary pager is moved to the same book and
     * chapter.
     */
    private void addSecondaryPageListener() {
        secondaryPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                if (BookFragment.this.primaryPager != null && state == ViewPager.SCROLL_STATE_IDLE) {
                    BookFragment.this.syncPrimaryToSecondary();
                }
            }

            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                BookFragment.this.secondaryAdapter.setLocked(false);
            }

            @Override
            public void onPageSelected(int position) {}
        });
    }

    /**
     * Moves the primary pager to match the secondary pager's page, refreshing the page if it needs
     * it and telling the activity; with no matching chapter the primary pager is locked instead.
     * During syncPagers only the page index is recorded.
     */
    private void syncPrimaryToSecondary() {
        int position = findPrimaryPosition(secondaryPager.getCurrentItem());
        if (position >= 0) {
            primaryPager.setSwipeable(true);
            primaryAdapter.setLocked(false);
            if (!updatingPages) {
                primaryPager.setCurrentItem(position, false);
                ChapterFragment fragment = primaryAdapter.getCurrentFragment();
                if (fragment != null && fragment.needsRefresh()) {
                    fragment.refreshContent();
                }
                pageListener.onPageSelected(position);
            }
            currentPageIndex = position;
        } else {
            disablePrimaryPager();
        }
    }

    private void disablePrimaryPager() {
        primaryAdapter.setLocked(true);
        primaryPager.setSwipeable(false);
    }

    private void disableSecondaryPager() {
        secondaryAdapter.setLocked(true);
        secondaryPager.setSwipeable(false);
    }

    /**
     * A slide transformer on API 14 and later, none below.
     */
    private PageTransition getPageTransition() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? new PageTransition(TransitionStyle.SLIDE) : null;
    }

    /**
     * In book-offset mode the project's current book is read on each call, since swiping can
     * change it; otherwise the first book seen is kept for the fragment's life.
     */
    private Document getActiveBook() {
        Document book;
        if (isBookOffsetMode()) {
            book = getProjectBook();
        } else {
            if (cachedBook == null) {
                cachedBook = getProjectBook();
            }
            book = cachedBook;
        }
        return book;
    }

    /**
     * The book in the second collection whose abbreviation matches the active book's id, or null.
     */
    private Document getSecondaryBook() {
        Document result = null;
        Document book = getActiveBook();
        if (book != null) {
            Project2 collection = getSecondaryCollection();
            if (collection != null) {
                result = collection.findBookByAbbreviation(book.getBookId());
            }
        }
        return result;
    }

    private Project2 getPrimaryCollection() {
        return getProject().getProjects().size() > 0 ? getProject().getProjects().get(0) : null;
    }

    private Project2 getSecondaryCollection() {
        return getProject().getProjects().size() > 1 ? getProject().getProjects().get(1) : null;
    }

    private boolean isPlayerPlaying() {
        return getPlayState() == PlaybackState.PLAYING;
    }

    private ChapterFragment getPrimaryFragment() {
        return primaryAdapter != null ? primaryAdapter.getCurrentFragment() : null;
    }

    private ChapterFragment getSecondaryFragment() {
        return secondaryAdapter != null ? secondaryAdapter.getCurrentFragment() : null;
    }

    /**
     * Draws the shadow strip above the bottom bars from the background colour and the stylesheet's
     * toolbar shadow colour.
     */
    private void updateSeparatorShadow() {
        if (bottomSeparator != null) {
            GradientDrawable drawable = ViewUtils.createShadowDrawable(getProjectConfig().formatMarkerDefault("ui.background", "background-color"),
                    getProjectConfig().getStylesheet().getColor("ToolbarShadowColor", getProjectConfig().getTheme()));
            ViewUtils.setBackground(bottomSeparator, drawable);
        }
    }

    private int countChapters(Document book) {
        List<Verse> chapters = getChapters(book);
        return chapters != null ? chapters.size() : 0;
    }

    /**
     * Loads the background track for a chapter. It walks back over chapters marked
     * CONTINUE_FROM_PREVIOUS to the one that defines the track; if it had to walk back and a
     * background track is already playing, that track keeps playing (ALREADY_PLAYING). Otherwise
     * any playing track is stopped and the defining chapter's file is loaded synchronously.
     * Example: chapters 3 and 4 continue from 2, so moving from 3 to 4 keeps chapter 2's track.
     * The result is NONE when there is no background file.
     */
    private AudioResult prepareBackgroundAudio(Verse chapter) {
        MediaPlayer player = null;
        AudioResult result = AudioResult.NONE;
        if (chapter != null) {
            AudioChapter audio = chapter.getAudio();
            boolean continued = false;
            while (audio != null && audio.getPlayMode() == PlayMode.CONTINUE_FROM_PREVIOUS) {
                chapter = getActiveBook().getPreviousPage(chapter);
                audio = chapter != null ? chapter.getAudio() : null;
                continued = true;
            }
            if (audio != null) {
                boolean secondPlaying = isSecondPlayerPlaying();
                if (continued && secondPlaying) {
                    result = AudioResult.ALREADY_PLAYING;
                } else {
                    if (secondPlaying) {
                        stopAudioAndBackground();
                    }
                    if (audio.getBackgroundFile().hasPrimaryPath()) {
                        player = createBackgroundPlayer();
                    }
                    if (player != null) {
                        result = setPlayerSource(audio.getBackgroundFile(), player, false);
                        setBackgroundAudioReady(result == AudioResult.PREPARED);
                        getAudioController().applyBackgroundOptions(audio.getBackgroundFile().getVolume());
                    }
                }
            }
        }
        return result;
    }

    /**
     * A single-line centred chip with equal margins on every side and equal padding.
     */
    private FormatChip createFormatChip(int width, int height, int margin, int padding) {
        FormatChip chip = new FormatChip(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        params.setMargins(margin, margin, margin, margin);
        chip.setLayoutParams(params);
        chip.setPadding(padding, padding, padding, padding);
        chip.setSingleLine();
        chip.setGravity(17);
        return chip;
    }

    // Navigation for books whose phrases span chapters; direction as in moveToSegment
    private void moveAcrossChapters(int direction, MediaPlayer player) {
        Document book = getActiveBook();
        Verse chapter = getStartReference();
        AudioChapter audio = getChapterEntry(chapter);
        int index;
        if (currentSegment != null && audio != null) {
            index = audio.getPhrases().indexOf(currentSegment);
        } else {
            index = -1;
        }
        int currentNumber = chapter.getVerse();
        boolean moved = false;
        boolean resume = AudioController.isPlaying(player);
        if (resume) {
            pausePlayback();
        }
        clearHighlights();
        switch (direction) {
            case 0: {
                Verse previous = getPreviousChapter();
                if (previous != null) {
                    int number = previous.getVerse();
                    playChapterAt(player, book, number);
                    if (audio != null && audio.hasPhrases()) {
                        Phrase phrase = audio.getPhrases().getPhrase(number);
                        if (phrase != null) {
                            seekPlayer(player, phrase.getOffset());
                            currentSegment = phrase;
                            moved = true;
                            break;
                        }
                    }
                    // Reached only when the chapter's phrase is missing; the page has still
                    // changed.
                    moved = false;
                }
                break;
            }
            case 1:
                if (--index >= 0 && audio != null && audio.hasPhrases()) {
                    Phrase phrase = audio.getPhrases().get(index);
                    int number = StringUtils.parseNumber(phrase.getId());
                    if (number == currentNumber) {
                        selectSegment(player, phrase);
                        break;
                    }
                    playChapterAt(player, book, number);
                    seekPlayer(player, phrase.getOffset());
                    currentSegment = phrase;
                    moved = true;
                }
                break;
            case 2:
                if (audio != null && audio.hasPhrases()) {
                    index++;
                    if (index < audio.getPhrases().size()) {
                        Phrase phrase = audio.getPhrases().get(index);
                        int number = StringUtils.parseNumber(phrase.getId());
                        if (number == currentNumber) {
                            selectSegment(player, phrase);
                            break;
                        }
                        playChapterAt(player, book, number);
                        seekPlayer(player, phrase.getOffset());
                        currentSegment = phrase;
                        moved = true;
                    }
                }
                break;
            case 3: {
                Verse next = getNextChapter();
                if (next != null) {
                    int number = next.getVerse();
                    playChapterAt(player, book, number);
                    if (audio != null && audio.hasPhrases()) {
                        Phrase phrase = audio.getPhrases().getPhrase(number);
                        if (phrase != null) {
                            seekPlayer(player, phrase.getOffset());
                            currentSegment = phrase;
                            moved = true;
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
        // After a page move, highlighting and playback resume 2000 ms later (1500 ms for a
        // highlight refresh when paused), once the page scroll has ended; with no move, playback
        // resumes at once.
        if (resume) {
            if (moved) {
                postResumeHighlighting(2000);
            } else {
                resumePlayback();
            }
        } else if (moved) {
            postHighlightRefresh(1500);
        }
    }

    private void setCompletionListener(MediaPlayer player) {
        if (player != null) {
            player.setOnCompletionListener(createCompletionListener());
        }
    }

    /**
     * Builds the audio bar in the given container: a row of navigation buttons and, below it, a
     * seek row that starts GONE until updateChapterProgress shows it. The whole container becomes
     * barLayout, so hiding it hides both rows. It is forced left-to-right because the button order
     * is already reversed for right-to-left languages.
     */
    private void createAudioBar(LinearLayout container) {
        createBottomSeparator();
        LinearLayout layout = new LinearLayout(getActivity());
        int barHeight = getBarHeight();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, barHeight);
        params.setMargins(0, 0, 0, 0);
        layout.setLayoutParams(params);
        layout.setGravity(17);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        container.addView(layout);
        this.barLayout = container;
        ViewCompat.setLayoutDirection(this.barLayout, View.LAYOUT_DIRECTION_LTR);
        createNavigationButtons(layout);
        seekBarRow = new LinearLayout(getActivity());
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
        rowParams.setMargins(0, 0, 0, 18);
        seekBarRow.setLayoutParams(rowParams);
        seekBarRow.setGravity(17);
        seekBarRow.setOrientation(LinearLayout.HORIZONTAL);
        container.addView(seekBarRow);
        createSeekBarRow(seekBarRow);
        seekBarRow.setVisibility(8);
    }

    /**
     * Highlights an element in the primary pane with the "highlighting" colour, first passing the
     * audio bar's height as extra bottom padding while the bar is visible (0 otherwise).
     */
    private void highlightText(String id, int mode) {
        ChapterFragment fragment = getPrimaryFragment();
        if (fragment != null) {
            String color = getProjectConfig().formatMarkerDefault("highlighting", "background-color");
            fragment.setExtraBottomPadding(isAudioBarVisible() ? barLayout.getMeasuredHeight() : 0);
            fragment.highlightVerse(id, color, mode);
        }
    }

    /**
     * Reapplies the theme to the resumed pages either side of the current one.
     */
    private void refreshNeighborStyles(SwipeablePager pager) {
        if (pager != null) {
            ChapterPagerAdapter adapter = (ChapterPagerAdapter) pager.getAdapter();
            int position = pager.getCurrentItem();
            if (position < adapter.getCount() - 1) {
                ChapterFragment fragment = (ChapterFragment) adapter.instantiateItem(pager, position + 1);
                if (fragment != null && fragment.isResumed()) {
                    fragment.applyTheme();
                }
            }
            if (position > 0) {
                ChapterFragment fragment = (ChapterFragment) adapter.instantiateItem(pager, position - 1);
                if (fragment != null && fragment.isResumed()) {
                    fragment.applyTheme();
                }
            }
        }
    }

    /**
     * Landscape picture stories fade between pages while playing and slide over when paused; other
     * books slide.
     */
    private void updateTransitionStyle(PlaybackState state) {
        if (pageTransition != null) {
            TransitionStyle style = isLandscape() && Document.isPictureStoryDocument(getActiveBook())
                    ? state == PlaybackState.PLAYING ? TransitionStyle.FADE : TransitionStyle.SLIDE_OVER : TransitionStyle.SLIDE;
            pageTransition.setStyle(style);
        }
    }

    /**
     * Queues a file with the system DownloadManager unless the app already has that URL
     * downloading. The URL is recorded as downloading before the request and removed if it is
     * refused with a SecurityException. The file is written to the source's folder under its
     * secondary path if present, otherwise its primary path; the download id is stored in the
     * project configuration, where DownloadPollTask reads it.
     */
    private void enqueueDownload(AudioDownloadItem item, boolean showProgress) {
        ResourceSpec file = item.getFile();
        String url = file.getUrl();
        if (!getScriptureApp().isDownloading(url)) {
            getScriptureApp().addDownload(url);
            ContentEntry source = getAudioSource(file);
            String folder = getAudioDownloader().getFolder(source);
            String fileName = file.hasSecondaryPath() ? file.getSecondaryPath() : file.getPrimaryPath();
            String destination = "file://" + folder + "/" + fileName;
            Log.i("AB-Audio", "Download audio file: " + fileName);
            Uri uri = Uri.parse(url);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            StorageUtils.ensureFolder(folder);
            request.setDestinationUri(Uri.parse(destination));
            request.setTitle(getDownloadTitle(item));
            request.setDescription(getString(getActivity().getApplicationInfo().labelRes));
            try {
                long downloadId = getDownloadManager().enqueue(request);
                getProjectConfig().setDownloadId(downloadId);
                if (showProgress) {
                    startDownloadProgress(item, folder);
                }
            } catch (SecurityException e1) {
                getScriptureApp().removeDownload(url);
                e1.printStackTrace();
                showMessage("ERROR: Permission denied to download file");
            }
        }
    }

    /**
     * Shows the chapter's progress on the seek bar. Elapsed time is the position in the current
     * player plus the lengths of the players before it in the chain. A silent filler started
     * partway through its track, so its elapsed part is target - (track length - position): a
     * 12000 ms target on a 60000 ms track at position 50000 gives 2000. Progress scales to the
     * bar's maximum of 2000, so 30000 of 120000 ms gives 500; a zero duration gives 0.
     */
    private void updateChapterProgress(Document book, Verse chapter) {
        if (seekBarRow != null) {
            if (isSeekBarShown(chapter)) {
                AudioController audioController = getAudioController();
                ChapterPlayer current = audioController.getCurrent();
                int elapsed;
                if (current != null) {
                    MediaPlayer player = current.getPlayer();
                    elapsed = player != null && current.isPrepared()
                            ? current.isSilent() ? current.getTargetDuration() - (player.getDuration() - player.getCurrentPosition())
                            : player.getCurrentPosition() : 0;
                    for (int i = 0; i < audioController.getIndex(); i++) {
                        elapsed += audioController.getPlayers().get(i).getLength();
                    }
                } else {
                    elapsed = 0;
                }
                int duration = getChapterDuration(chapter);
                int progress = (int) ((duration > 0 ? (double) elapsed / duration : 0.0) * progressSeekBar.getMax());
                seekBarRow.setVisibility(0);
                progressSeekBar.setProgress(progress);
                updateElapsedLabel(elapsed);
                if (remainingLabel != null) {
                    String text = formatTime(duration);
                    remainingLabel.setText(text);
                }
            } else {
                seekBarRow.setVisibility(8);
            }
        }
    }

    /**
     * Before the first play, stretches a zero-length last phrase to the end of the file so that
     * findAtTime still finds it in the tail, then seeks to the go-to reference's phrase or, in
     * single-file books, to the phrase for this chapter.
     */
    private void seekToStartPhrase(Verse chapter, AudioChapter audio, MediaPlayer player) {
        if (audio.hasPhrases()) {
            Project project = getProject();
            Phrase last = audio.getPhrases().getLast();
            if (last.getOffset() == last.getEnd()) {
                last.setEnd(player.getDuration());
            }
            Phrase start = null;
            if (project.hasGoToReference()) {
                start = audio.getPhrases().findByElementId(project.getGoToReference());
            } else if (Document.isSingleFileDocument(getActiveBook())) {
                int number = chapter.getVerse();
                start = audio.getPhrases().getPhrase(number);
            }
            if (start != null) {
                seekPlayer(player, start.getOffset());
            }
        }
    }

    private void hideBottomSeparator() {
        if (bottomSeparator != null) {
            bottomSeparator.setVisibility(8);
        }
    }

    /**
     * Previous and next chapter buttons show for every chapter; rewind and forward show only when
     * there are phrase timings to step through.
     */
    private void updateNavigationButtons() {
        AudioChapter audio = getChapterEntry(getStartReference());
        if (audio != null && audio.hasPhrases()) {
            setButtonVisible(prevChapterButton, true);
            setButtonVisible(nextChapterButton, true);
            setButtonVisible(forwardButton, true);
            setButtonVisible(rewindButton, true);
        } else {
            setButtonVisible(prevChapterButton, true);
            setButtonVisible(nextChapterButton, true);
            setButtonVisible(forwardButton, false);
            setButtonVisible(rewindButton, false);
        }
    }

    /**
     * Audio focus is requested only when the "audio-pause-on-phone-call" feature is on; losing it
     * pauses playback (see onAudioFocusChange).
     */
    private void requestAudioFocus() {
        if (getProjectConfig().hasFeature("audio-pause-on-phone-call")) {
            AudioManager systemService = (AudioManager) getActivity().getSystemService("audio");
            if (systemService != null) {
                systemService.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }
        }
    }

    private void abandonAudioFocus() {
        Activity activity = getActivity();
        if (activity != null) {
            AudioManager systemService = (AudioManager) activity.getSystemService("audio");
            if (systemService != null) {
                systemService.abandonAudioFocus(this);
            }
        }
    }

    /**
     * Called when a player in the chain finishes. Its length is added to the elapsed total and the
     * offset is set to that total, so phrase times in later files line up with the chapter timing:
     * after a 60000 ms file, position 5000 in the next file is 65000. A silent next player is
     * prepared and started asynchronously; any other is started unless it was already chained to
     * the finished one, and the player after it is preloaded. When the chain is done: on the last
     * chapter, a playing background track fades out over 2000 ms and this method is called again;
     * otherwise playback stops and may go on to the next book. On other chapters the next chapter
     * plays if auto-advance is on, else playback pauses.
     */
    private void onPlaybackCompleted() {
        AudioController audioController = getAudioController();
        ChapterPlayer finished = audioController.getCurrent();
        if (finished != null) {
            audioController.setElapsed(audioController.getElapsed() + finished.getLength());
            audioController.moveNext();
        }
        if (audioController.hasCurrent()) {
            audioController.setOffset(audioController.getElapsed());
            ChapterPlayer next = audioController.getCurrent();
            if (next.isSilent()) {
                prepareFillerPlayer(next);
            } else {
                if (!finished.isChained()) {
                    preparePlayer(next, true);
                }
                prepareNextPlayer();
            }
        } else if (isLastChapter()) {
            boolean finish;
            if (isSecondPlayerPlaying()) {
                finish = false;
                fadeOutAndFinish(2000);
            } else {
                finish = true;
            }
            if (finish) {
                releaseAudioResources();
                setPlayState(PlaybackState.PAUSED);
                clearTitleLabel();
                stopAudioAndBackground();
                if (isBookOffsetMode() && getProjectConfig().hasFeature("audio-goto-next-book")) {
                    goToNextBook(true);
                }
            }
        } else {
            releaseAudioResources();
            clearTitleLabel();
            if (getProject().isAutoAdvance(getActiveBook())) {
                if (goToNextAudioChapter(true) == null) {
                    // the next chapter has no audio: the reader moves on all the same, and stops (NO_AUDIO)
                    setCurrentChapter(getNextChapter());
                    syncPagers(true);
                    loadAudio();
                }
            } else {
                setPlayState(PlaybackState.PAUSED);
            }
        }
    }

    private void onSecondPlayerCompleted() {}

    private boolean isSecondPlayerPlaying() {
        MediaPlayer player = getSecondaryMediaPlayer();
        return player != null && AudioController.isPlaying(player);
    }

    /**
     * True when the current chapter is the same object as the last visible chapter of the active
     * book.
     */
    private boolean isLastChapter() {
        Verse chapter = getStartReference();
        List<Verse> chapters = getChapters(getActiveBook());
        return chapters != null && !chapters.isEmpty() && chapter == chapters.get(chapters.size() - 1);
    }

    private boolean isBookOffsetMode() {
        return swipeBooks;
    }

    /**
     * The book after the active one in its collection, or null at the end.
     */
    private Document getNextBook() {
        Project2 collection = getProject().getCollection(getActiveBook());
        int index = collection.indexOfBook(getActiveBook());
        return index < collection.getBooks().size() - 1 ? collection.getBooks().get(index + 1) : null;
    }

    /**
     * Moves to the previous chapter and loads its audio without starting it.
     */
    private void goToPreviousChapter() {
        Verse chapter = getPreviousChapter();
        if (chapter != null) {
            setCurrentChapter(chapter);
            syncPagers(true);
            loadAudio();
        }
    }

    /**
     * From the introduction this is the first chapter; from the last chapter it is null.
     */
    private Verse getNextChapter() {
        Verse result = null;
        List<Verse> chapters = getChapters(getActiveBook());
        if (chapters != null) {
            Verse current = getStartReference();
            if (current != null) {
                if (current.isIntroduction()) {
                    if (chapters.size() > 0) {
                        result = chapters.get(0);
                    }
                } else {
                    int index = chapters.indexOf(getStartReference());
                    if (index < chapters.size() - 1) {
                        result = chapters.get(index + 1);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Null for the introduction and for the first chapter; it never returns the introduction.
     */
    private Verse getPreviousChapter() {
        Verse result = null;
        Verse current = getStartReference();
        if (current != null && !current.isIntroduction()) {
            List<Verse> chapters = getChapters(getActiveBook());
            if (chapters != null) {
                int index = chapters.indexOf(current);
                if (index > 0) {
                    result = chapters.get(index - 1);
                }
            }
        }
        return result;
    }

    /**
     * Lets the screen sleep, gives up audio focus and stops the ticker; the players themselves are
     * left as they are.
     */
    private void releaseAudioResources() {
        if (rootView != null) {
            rootView.setKeepScreenOn(false);
        }
        abandonAudioFocus();
        if (ticker != null) {
            ticker.stop();
        }
    }

    /**
     * Runs on each highlight tick (about every 200 ms). With phrase timings it finds the phrase at
     * position plus offset and, when the phrase changes, moves the highlight and caption. In
     * single-file picture books a phrase belonging to another chapter pages there when
     * auto-advance is on, or pauses otherwise. Chapters split into several files without timings
     * highlight the element named by the current file's label.
     */
    private void updateSegmentHighlight() {
        MediaPlayer player = getMediaPlayer();
        if (AudioController.isPlaying(player)) {
            Document book = getActiveBook();
            Verse chapter = getStartReference();
            AudioChapter audio = getChapterEntry(chapter);
            if (audio != null) {
                if (audio.hasPhrases()) {
                    int position = player.getCurrentPosition() + getAudioController().getOffset();
                    Phrase phrase = audio.getPhrases().findAtTime(position);
                    if (phrase != null) {
                        if (phrase != currentSegment) {
                            clearHighlights();
                            showPhraseText(book, chapter, audio, phrase);
                            if (book.isSingleFilePicture()) {
                                int number = StringUtils.parseNumber(phrase.getId());
                                if (number == chapter.getVerse()) {
                                    highlightSegment(phrase, 1);
                                } else if (getProject().isAutoAdvance(book)) {
                                    playChapterAt(player, book, number);
                                } else {
                                    player.pause();
                                }
                            } else {
                                highlightSegment(phrase, 1);
                            }
                            currentSegment = phrase;
                        }
                    } else {
                        clearHighlights();
                        currentSegment = null;
                    }
                } else if (audio.hasMultipleFiles()) {
                    ChapterPlayer current = getAudioController().getCurrent();
                    if (current != null) {
                        String elementId;
                        if (current.hasFile()) {
                            elementId = current.getFile().getLabel();
                        } else {
                            elementId = "";
                        }
                        if (highlightedFileLabel == null || !highlightedFileLabel.equals(elementId)) {
                            clearHighlights();
                            highlightText(elementId, 1);
                            highlightedFileLabel = elementId;
                        }
                    }
                }
            }
        }
    }

    private void clearTitleLabel() {
        if (titleLabel != null) {
            titleLabel.setText("");
            titleLabel.setVisibility(4);
        }
    }

    private void invalidateTopImage() {
        ChapterFragment fragment = getPrimaryFragment();
        if (fragment != null) {
            fragment.invalidateTopImage();
        }
    }

    private void setScrollDurationDefault() {
        setScrollDuration(FixedSpeedScroller.DEFAULT_DURATION);
    }

    /**
     * clearTextHighlight also hides the caption.
     */
    private void clearHighlights() {
        unhighlightSegment(currentSegment);
        clearTextHighlight(highlightedFileLabel);
    }

    /**
     * Clears the highlight of every phrase (or every file's element) in the chapter and forgets
     * the current selection, so nothing stays highlighted from an earlier play.
     */
    private void clearAllHighlights() {
        AudioChapter audio = getChapterEntry(getStartReference());
        if (audio != null) {
            if (audio.hasPhrases()) {
                for (Phrase phrase : audio.getPhrases()) {
                    unhighlightSegment(phrase);
                }
            } else if (audio.hasMultipleFiles()) {
                for (ResourceSpec file : audio.getFiles()) {
                    clearTextHighlight(file.getLabel());
                }
            }
        }
        currentSegment = null;
        highlightedFileLabel = null;
        clearTitleLabel();
    }

    private boolean isAutoDownloadEnabled() {
        return getPreferences().getBoolean("audio-auto-download", false);
    }

    /**
     * Asks whether to download the chapter audio. The auto-download checkbox writes its preference
     * as soon as it is clicked, whether or not the user then answers Yes. The message view exists
     * only once the dialog is shown, so the fonts are applied after show().
     */
    private void showDownloadDialog() {
        Activity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        Typeface typeface = FontManager.INSTANCE.getTypefaceForStyle(getActivity(), getProject(), "ui.message-box");
        setDialogTitle(builder, getLocalizedString("Audio_Download_Title"));
        builder.setMessage(getLocalizedString("Audio_Download_Confirm"));
        LinearLayout layout = new LinearLayout(activity);
        autoDownloadBox = new CheckBox(activity);
        // On API 10 and below the checkbox text is set to the white colour resource.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            autoDownloadBox.setTextColor(getResources().getColor(R.color.white));
        }
        autoDownloadBox.setText(getLocalizedString("Audio_Download_Auto"));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.weight = 1.0F;
        params.setMargins(dpToPx(10), dpToPx(8), dpToPx(4), dpToPx(4));
        autoDownloadBox.setLayoutParams(params);
        autoDownloadBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BookFragment.this.setAutoDownload(BookFragment.this.autoDownloadBox.isChecked());
            }
        });
        layout.addView(autoDownloadBox);
        builder.setView(layout);
        builder.setPositiveButton(getLocalizedString("Button_Yes"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                BookFragment.this.downloadAudioFiles();
            }
        });
        builder.setNegativeButton(getLocalizedString("Button_No"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        styleDialog(dialog);
        dialog.show();
        TextView messageView = (TextView) dialog.findViewById(android.R.id.message);
        if (messageView != null) {
            FontManager.INSTANCE.applyStyleTypefaceToView(getProject(), messageView, "ui.message-box", typeface);
        }
        FontManager.INSTANCE.applyStyleTypefaceToView(getProject(), autoDownloadBox, "ui.message-box", typeface);
    }

    /**
     * When online, starts a quiet download (no progress display) of the next chapter's main file
     * if it is not on the device yet.
     */
    private void preloadNextChapter() {
        if (isOnline()) {
            AudioChapter audio = getChapterEntry(getNextChapter());
            if (audio != null) {
                ContentEntry source = getChapterAudioSource(audio);
                String name = audio.getAudioFile().getPrimaryPath();
                if (StringUtils.isEmpty(getAudioDownloader().getFilePath(getActiveBook(), source, name))) {
                    downloadAudio(new AudioDownloadItem(getActiveBook(), audio.getNumber(), audio.getAudioFile()), false);
                }
            }
        }
    }

    private void downloadAudioFiles() {
        if (Document.isPictureStoryDocument(getActiveBook())) {
            downloadBookAudio();
        } else {
            downloadChapterAudio();
        }
    }

    private void downloadChapterAudio() {
        AudioChapter audio = getChapterEntry(getStartReference());
        if (audio != null) {
            downloadAudio(new AudioDownloadItem(getActiveBook(), audio.getNumber(), audio.getAudioFile()), true);
        }
    }

    /**
     * Queues every main and background file of the book and starts the first download;
     * DownloadPollTask.onComplete starts each of the others in turn.
     */
    private void downloadBookAudio() {
        Document book = getActiveBook();
        DownloadBatch batch = new DownloadBatch();
        for (AudioChapter audio : book.getSongs()) {
            if (audio.hasAudioFile()) {
                batch.add(book, audio.getNumber(), audio.getAudioFile());
            }
            if (audio.getBackgroundFile().hasPrimaryPath()) {
                batch.add(book, audio.getNumber(), audio.getBackgroundFile());
            }
        }
        queueDownloadBatch(batch);
        downloadNext();
    }

    /**
     * Marks the controller's current player, not necessarily the one just prepared, as prepared
     * and started.
     */
    private void markPlayerReady() {
        ChapterPlayer current = getAudioController().getCurrent();
        current.setPrepared(true);
        current.markStarted();
    }

    @SuppressLint("NewApi")
    private void prepareNextPlayer() {
        AudioController audioController = getAudioController();
        ChapterPlayer next = audioController.getNext();
        if (next != null && !next.isSilent()) {     // a silent filler is prepared when its turn comes
            preparePlayer(next, false);
            ChapterPlayer current = audioController.getCurrent();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                try {
                    current.getPlayer().setNextMediaPlayer(next.getPlayer());
                    current.setChained(true);
                } catch (Exception e1) {
                    Log.e("Audio", "Failed to set next audio player");
                }
            } else {
                current.setChained(false);
            }
        }
    }

    private boolean hasSeekProgress() {
        return progressSeekBar != null && progressSeekBar.getProgress() > 0;
    }

    /**
     * Updates whole-book progress for landscape picture stories and chapter progress otherwise;
     * nothing happens while the audio state is OFF.
     */
    private void updateProgress() {
        Document book = getActiveBook();
        AudioController audioController = getAudioController();
        PlaybackState state = audioController != null ? audioController.getPlayState() : PlaybackState.OFF;
        if (progressSeekBar != null && book != null && state != PlaybackState.OFF) {
            Verse chapter = getStartReference();
            if (isLandscape() && Document.isPictureStoryDocument(book)) {
                updateBookProgress(book, chapter);
            } else {
                updateChapterProgress(book, chapter);
            }
        }
    }

    private boolean hasChapterAudio() {
        Verse chapter = getStartReference();
        return chapter != null && chapter.hasAudio();
    }

    /**
     * Main-track player: reports to analytics and advances the chain when it finishes.
     */
    private MediaPlayer createManagedPlayer() {
        PlaybackMediaPlayer player = new PlaybackMediaPlayer();
        bindPlayerCallbacks(player);
        setCompletionListener(player);
        return player;
    }

    /**
     * Background player, registered as the controller's second player.
     */
    private MediaPlayer createBackgroundPlayer() {
        MediaPlayer player = new MediaPlayer();
        setBackgroundCompletionListener(player);
        AudioController audioController = getAudioController();
        if (audioController != null) {
            audioController.setSecondPlayer(player);
        }
        return player;
    }

    /**
     * Releases the finished player and detaches it from the current ChapterPlayer. The prepared
     * flag is cleared before moving on, so a second completion report for the same ChapterPlayer
     * does not advance the chain twice.
     */
    private MediaPlayer.OnCompletionListener createCompletionListener() {
        return new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                player.release();
                ChapterPlayer current = BookFragment.this.getAudioController().getCurrent();
                if (current != null) {
                    current.setPlayer(null);
                    if (current.isPrepared()) {
                        current.setPrepared(false);
                        BookFragment.this.onPlaybackCompleted();
                    }
                }
            }
        };
    }

    private MediaPlayer.OnCompletionListener createBackgroundCompletionListener() {
        return new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                player.release();
                BookFragment.this.getAudioController().setSecondPlayer(null);
                if (BookFragment.this.isBackgroundLooping()) {
                    BookFragment.this.onSecondPlayerCompleted();
                }
            }
        };
    }

    private int getBarHeight() {
        return dpToPx(52);
    }

    /**
     * Creates the 4 dp shadow strip once and adds it to the pane frame.
     */
    private void createBottomSeparator() {
        if (bottomSeparator == null) {
            View view = new View(getActivity());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, dpToPx(4));
            params.setMargins(0, 0, 0, 0);
            params.gravity = 81;
            view.setLayoutParams(params);
            view.setPadding(0, 0, 0, 0);
            paneContainer.addView(view);
            bottomSeparator = view;
            updateSeparatorShadow();
        }
    }

    /**
     * Top bar of the overlay layout: a back button when the project shows one, then the book name.
     */
    private void createTopBar() {
        LinearLayout layout = new LinearLayout(getActivity());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -2);
        params.setMargins(0, 0, 0, 0);
        params.gravity = 49;
        layout.setLayoutParams(params);
        layout.setPadding(2, 8, 2, 8);
        paneContainer.addView(layout);
        topBarLayout = layout;
        if (getProject().showsBackButton()) {
            ImageButton button = createToolbarButton(R.drawable.ic_back_arrow, 1, 0, -2, -1, -1, -7829368);
            button.setContentDescription(getLocalizedString("Button_Back"));
            button.setPadding(30, 6, 0, 6);
            topBarLayout.addView(button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BookFragment.this.audioListener.onBack();
                }
            });
        }
        selectorLabel = new TextView(getActivity());
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(-2, -2);
        selectorLabel.setLayoutParams(labelParams);
        selectorLabel.setPadding(30, 6, 20, 6);
        FontManager.INSTANCE.applyStyleToView(getProject(), selectorLabel, "ui.selector.book", getActivity());
        selectorLabel.setVisibility(0);
        updateSelectorLabel();
        topBarLayout.addView(selectorLabel);
    }

    private void updateSelectorLabel() {
        if (selectorLabel != null) {
            String name = getActiveBook() != null ? getActiveBook().getName() : "";
            selectorLabel.setText(name);
        }
    }

    /**
     * True when the stored "current-layout-direction" is 1.
     */
    private boolean isRightToLeft() {
        return getProjectConfig().getPrefStore().getInt("current-layout-direction", 0) == 1;
    }

    private void createPauseButton() {
        pauseButton = createIconButton(R.drawable.ic_action_playback_pause_light, 12, 12);
        pauseButton.setContentDescription(getLocalizedString("Button_Pause"));
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BookFragment.this.pausePlayback();
            }
        });
    }

    private ImageButton createFullscreenButton() {
        fullscreenButton = createIconButton(R.drawable.ic_fullscreen_white, 0, 10);
        fullscreenButton.setContentDescription(getLocalizedString("Button_Full_Screen"));
        fullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BookFragment.this.audioListener.onEnterFullScreen();
            }
        });
        return fullscreenButton;
    }

    private ImageButton createExitFullscreenButton() {
        exitFullscreenButton = createIconButton(R.drawable.ic_fullscreen_exit_white, 0, 10);
        exitFullscreenButton.setContentDescription(getLocalizedString("Button_Exit_Full_Screen"));
        exitFullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BookFragment.this.audioListener.onExitFullScreen();
            }
        });
        return exitFullscreenButton;
    }

    private boolean isOverlayMode() {
        return isLandscape() && Document.isPictureStoryDocument(getActiveBook());
    }

    /**
     * In overlay mode the bars and caption get a translucent background with alpha 60. Otherwise
     * the bar uses the style's colour made opaque by inserting FF after the '#', so "#336699"
     * becomes "#FF336699".
     */
    private void updateBarColors() {
        if (barLayout != null) {
            boolean lightIcons = !getProjectConfig().getTheme().equals("Dark");
            if (isOverlayMode()) {
                int translucent = Color.argb(60, 0, 0, 0);
                barLayout.setBackgroundColor(translucent);
                if (titleLabel != null) {
                    titleLabel.setTextColor(-1);
                    titleLabel.setBackgroundColor(translucent);
                }
                if (topBarLayout != null) {
                    topBarLayout.setBackgroundColor(translucent);
                }
                lightIcons = false;
            } else {
                String color = getProjectConfig().formatMarkerDefault("ui.bar.audio", "background-color");
                if (StringUtils.isNotEmpty(color)) {
                    String opaque = color.replace("#", "#" + "FF");
                    barLayout.setBackgroundColor(Color.parseColor(opaque));
                }
            }
            updateButtonColors(lightIcons);
        }
    }

    private void resumeBothPlayers() {
        resumePlayers(getMediaPlayer(), getSecondaryMediaPlayer());
    }

    private void releaseSecondPlayer() {
        getAudioController().releaseSecondPlayer();
    }

    private void stopAudioAndBackground() {
        getAudioController().stop();
    }

    /**
     * Posted 100 ms later on the calling thread's looper, and acts on whichever primary page is
     * current by then.
     */
    private void notifyPaused() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ChapterFragment fragment = BookFragment.this.getPrimaryFragment();
                if (fragment != null) {
                    fragment.stopTopImageTransition();
                }
            }
        }, 100L);
    }

    private void notifyResumed() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ChapterFragment fragment = BookFragment.this.getPrimaryFragment();
                if (fragment != null) {
                    fragment.startTopImageTransition();
                }
            }
        }, 100L);
    }

    private void notifyStarted() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ChapterFragment fragment = BookFragment.this.getPrimaryFragment();
                if (fragment != null) {
                    fragment.resetTopImageTransition();
                }
            }
        }, 100L);
    }

    private void showBottomSeparator() {
        createBottomSeparator();
        if (bottomSeparator != null) {
            bottomSeparator.setVisibility(0);
        }
    }

    /**
     * Pager position of the current chapter in the given book, or -1 for no book.
     */
    private int findChapterPositionForDocument(Document book) {
        return book != null ? getChapterPagePosition(book, getStartReference()) : -1;
    }

    private AudioChapter getChapterEntry(Verse chapter) {
        Document book = getActiveBook();
        return book != null ? book.getEntryForPage(chapter) : null;
    }

    private void setBackgroundCompletionListener(MediaPlayer player) {
        if (player != null) {
            player.setOnCompletionListener(createBackgroundCompletionListener());
        }
    }

    /**
     * Overlay layout: the control bar sits over the bottom of the pane frame instead of in the
     * given layout, which only gets a fixed background colour. The top bar and caption are added
     * too, and the bars start out visible.
     */
    private void createOverlayBar(LinearLayout layout) {
        LinearLayout bar = new LinearLayout(getActivity());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -2);
        params.setMargins(0, 0, 0, 0);
        params.gravity = 81;
        bar.setLayoutParams(params);
        bar.setGravity(17);
        bar.setPadding(2, 8, 2, 8);
        paneContainer.addView(bar);
        barLayout = bar;
        createTopBar();
        createTitleLabel(paneContainer);
        layout.setBackgroundColor(-16777216);
        fillOverlayBar(bar);
        barHidden = false;
    }

    /**
     * Shows progress through the whole book. Elapsed time is the page's start time plus the player
     * position and offset, so page start 40000 with position 2500 gives 42500; without a player it
     * is the page's start time. The text shows elapsed and total time.
     */
    private void updateBookProgress(Document book, Verse chapter) {
        int number;
        if (chapter != null) {
            number = chapter.getVerse();
        } else {
            number = 0;
        }
        MediaPlayer player = getMediaPlayer();
        int elapsed;
        if (player != null) {
            int position = player.getCurrentPosition() + getAudioController().getOffset();
            if (book.isSingleFilePicture()) {
                number--;
                elapsed = number * 1000 + position;
            } else {
                elapsed = book.getPageStartTime(number) + position;
            }
        } else {
            elapsed = book.getPageStartTime(number);
        }
        int total = book.getTotalDuration();
        int progress = (int) ((total > 0 ? (double) elapsed / total : 0.0) * progressSeekBar.getMax());
        progressSeekBar.setProgress(progress);
        if (positionLabel != null) {
            String text = formatTime(elapsed) + " / " + formatTime(total);
            positionLabel.setText(text);
        }
    }

    /**
     * While dragging, the divider and handle both take a drag colour (-1 on the Dark theme, the
     * action bar's top colour otherwise); at rest each uses its own style colour. The grip lines
     * keep their colour either way.
     */
    private void setSeparatorColors(boolean dragging) {
        if (paneDivider != null) {
            int dragColor = -16777216;
            if (dragging) {
                if (getProjectConfig().getTheme().equals("Dark")) {
                    dragColor = -1;
                } else {
                    dragColor = ColorUtils.parseColor(getProjectConfig().formatMarkerDefault("ui.bar.action", "color-top"), -12303292);
                }
            }
            int lineColor = dragging ? dragColor : ColorUtils.parseColor(getProjectConfig().formatMarkerDefault("ui.pane-separator-line", "color"), -3355444);
            paneDivider.setBackgroundColor(lineColor);
            int handleColor = !dragging ? ColorUtils.parseColor(getProjectConfig().formatMarkerDefault("ui.pane-separator-handle", "color"), -12303292) : dragColor;
            separatorView.setBackgroundColor(handleColor);
            int gripColor = ColorUtils.parseColor(getProjectConfig().formatMarkerDefault("ui.pane-separator-handle-grip", "color"), -1);
            separatorGrip.setBackgroundColor(gripColor);
            secondGrip.setBackgroundColor(gripColor);
        }
    }

    /**
     * Starts the next queued download with a progress display, if there is one.
     */
    private void downloadNext() {
        AudioDownloader files = getAudioDownloader();
        if (files != null) {
            AudioDownloadItem item = files.nextDownload();
            if (item != null) {
                downloadAudio(item, true);
            }
        }
    }

    /**
     * Shared flag in the preference store, set by setPlayerSource and cleared when audio is
     * prepared or a download completes.
     */
    private boolean isDownloadNeeded() {
        return getProjectConfig().getPrefStore().getBoolean("audio-download-needed", false);
    }

    private boolean isBackgroundLooping() {
        return isFeatureEnabled("audio-background-loop");
    }

    /**
     * Builds the text-selection bar with one equally weighted button per enabled feature, in a
     * fixed order, and adds it under the audio bar in the bottom toolbars.
     */
    private void createTextSelectBar() {
        List<ImageButton> list = new ArrayList<>();
        LinearLayout layout = new LinearLayout(getActivity());
        int barHeight = getBarHeight();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, barHeight);
        params.setMargins(0, 0, 0, 0);
        params.gravity = 81;
        layout.setLayoutParams(params);
        layout.setGravity(17);
        int horizontal = dpToPx(8);
        int vertical = dpToPx(4);
        layout.setPadding(horizontal, vertical, horizontal, vertical);
        ((LinearLayout) rootView.findViewById(R.id.bottomToolbars)).addView(layout);
        textSelectBar = layout;
        int background = ColorUtils.parseColor(getProjectConfig().formatMarkerDefault("ui.bar.text-select", "background-color"), -1);
        textSelectBar.setBackgroundColor(background);
        int iconColor = ColorUtils.parseColor(getProjectConfig().formatMarkerDefault("ui.bar.text-select.icon", "color"), -7829368);
        if (isFeatureEnabled("text-select-play-audio")) {
            playSelectionButton = createToolbarButton(getPlayIcon(isRightToLeft()), 1, 1, 0, -2, 1, iconColor);
            playSelectionButton.setContentDescription(getLocalizedString("Button_Play"));
            list.add(playSelectionButton);
            playSelectionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BookFragment.this.playSelection();
                }
            });
        }
        if (isFeatureEnabled("annotation-highlights")) {
            highlightButton = createToolbarButton(R.drawable.ic_border_color_black_24dp, 1, 1, 0, -2, 1, iconColor);
            highlightButton.setContentDescription(getLocalizedString("Button_Highlight"));
            list.add(highlightButton);
            highlightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BookFragment.this.showFormatBar();
                }
            });
        }
        if (isFeatureEnabled("annotation-notes")) {
            noteButton = createToolbarButton(R.drawable.ic_note_black_24dp, 1, 1, 0, -2, 1, iconColor);
            noteButton.setContentDescription(getLocalizedString("Button_Note"));
            list.add(noteButton);
            noteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BookFragment.this.addNote();
                }
            });
        }
        if (isFeatureEnabled("annotation-bookmarks")) {
            bookmarkButton = createToolbarButton(R.drawable.ic_bookmark_border_black_24dp, 1, 1, 0, -2, 1, iconColor);
            bookmarkButton.setContentDescription(getLocalizedString("Button_Bookmark"));
            list.add(bookmarkButton);
            bookmarkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BookFragment.this.toggleBookmark();
                }
            });
        }
        if (isFeatureEnabled("text-select-copy")) {
            copyButton = createToolbarButton(R.drawable.ic_content_copy_black_24dp, 1, 1, 0, -2, 1, iconColor);
            copyButton.setContentDescription(getLocalizedString("Button_Copy"));
            list.add(copyButton);
            copyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BookFragment.this.copySelection();
                }
            });
        }
        if (isFeatureEnabled("text-select-share")) {
            shareButton = createToolbarButton(R.drawable.ic_share_black_24dp, 1, 1, 0, -2, 1, iconColor);
            shareButton.setContentDescription(getLocalizedString("Button_Share"));
            list.add(shareButton);
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BookFragment.this.shareSelection();
                }
            });
        }
        for (ImageButton button : list) {
            layout.addView(button);
        }
        createBottomSeparator();
    }

    /**
     * Recolours the selection and format bars and retints each selection button that exists.
     */
    private void updateTextSelectColors() {
        if (textSelectBar != null) {
            int background = ColorUtils.parseColor(getProjectConfig().formatMarkerDefault("ui.bar.text-select", "background-color"), -1);
            textSelectBar.setBackgroundColor(background);
            if (formatBar != null) {
                formatBar.setBackgroundColor(background);
            }
            int iconColor = ColorUtils.parseColor(getProjectConfig().formatMarkerDefault("ui.bar.text-select.icon", "color"), -7829368);
            tintButton(playSelectionButton, getPlayIcon(isRightToLeft()), iconColor);
            tintButton(highlightButton, R.drawable.ic_border_color_black_24dp, iconColor);
            tintButton(noteButton, R.drawable.ic_note_black_24dp, iconColor);
            tintButton(copyButton, R.drawable.ic_content_copy_black_24dp, iconColor);
            tintButton(shareButton, R.drawable.ic_share_black_24dp, iconColor);
        }
    }

    /**
     * Builds the highlight bar: one chip per highlight style plus a last chip with no style key.
     * The screen width less the bar's padding (16 dp + 12 px + 10 dp) is shared among the chips,
     * each less its two margins: on a 1080 px screen at 3 px per dp with four styles, (1080 - 48 -
     * 12 - 30) / 5 - 24 = 174 px.
     */
    private void createFormatBar() {
        LinearLayout layout = new LinearLayout(getActivity());
        int barHeight = getBarHeight();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, barHeight);
        params.setMargins(0, 0, 0, 0);
        params.gravity = 81;
        layout.setLayoutParams(params);
        layout.setGravity(17);
        int horizontal = dpToPx(8);
        int vertical = dpToPx(1);
        layout.setPadding(horizontal, vertical, horizontal, vertical);
        layout.setBackgroundColor(-1);
        ((LinearLayout) rootView.findViewById(R.id.bottomToolbars)).addView(layout);
        formatBar = layout;
        MarkerSet styles = getHighlightStyles();
        LinearLayout row = new LinearLayout(context);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-2, -2);
        rowParams.setMargins(0, dpToPx(2), 0, dpToPx(2));
        row.setLayoutParams(rowParams);
        row.setOrientation(LinearLayout.HORIZONTAL);
        layout.addView(row);
        int margin = dpToPx(4);
        int padding = dpToPx(4);
        int chipWidth = (getScreenWidth() - dpToPx(16) - 12 - dpToPx(10)) / (styles.size() + 1) - margin * 2;
        int chipHeight = dpToPx(36);
        for (Marker style : styles) {
            addFormatOption(row, createFormatChip(chipWidth, chipHeight, margin, padding), style.getSelector());
        }
        addFormatOption(row, createFormatChip(chipWidth, chipHeight, margin, padding), "");
    }

    /**
     * Collects the styles whose selector starts with "div.hlp", leaving out the plain "div.hlp"
     * itself.
     */
    private MarkerSet getHighlightStyles() {
        MarkerSet styles = new MarkerSet();
        for (Marker style : getProjectConfig().getMarkers()) {
            if (style.getSelector().startsWith("div.hlp") && !style.getSelector().equals("div.hlp")) {
                styles.add(style);
            }
        }
        return styles;
    }

    private void toggleBookmark() {
        ChapterFragment fragment = getCurrentPaneFragment();
        if (fragment != null) {
            fragment.toggleBookmark();
        }
    }

    private void copySelection() {
        ChapterFragment fragment = getCurrentPaneFragment();
        if (fragment != null) {
            fragment.copyText();
        }
    }

    /**
     * Builds and colours the format bar the first time; then shows it in place of the selection
     * bar.
     */
    private void showFormatBar() {
        if (formatBar == null) {
            createFormatBar();
            updateTextSelectColors();
        }
        bottomSeparator.setVisibility(0);
        textSelectBar.setVisibility(8);
        formatBar.setVisibility(0);
    }

    /**
     * Plays from the first selected element, whose word is used as the element id; the selection
     * is ended first.
     */
    private void playSelection() {
        ChapterFragment fragment = getCurrentPaneFragment();
        if (fragment != null) {
            TermList selection = fragment.getSelectedElements();
            if (selection != null && !selection.isEmpty()) {
                String elementId = selection.get(0).getWord();
                endTextSelection();
                playFromElement(elementId, true);
            }
        }
        hideTextSelectBars();
    }

    private void addNote() {
        ChapterFragment fragment = getCurrentPaneFragment();
        if (fragment != null) {
            fragment.addNote();
        }
    }

    private void shareSelection() {
        ChapterFragment fragment = getCurrentPaneFragment();
        if (fragment != null) {
            fragment.shareText();
        }
    }

    private ChapterFragment getCurrentPaneFragment() {
        return getPaneFragment(currentPane);
    }

    /**
     * Pager page count for a book, introduction included, recounted only when a different book is
     * passed.
     */
    private int getCachedChapterCount(Document book) {
        if (chapterCount < 0 || book != countedBook) {
            countedBook = book;
            chapterCount = countChapters(book);
            if (book.hasIntroduction()) {
                chapterCount++;
            }
        }
        return chapterCount;
    }

    /**
     * Builds the navigation buttons and adds them in reverse order for right-to-left languages,
     * where the icons are mirrored too. With phrase timings, "previous" goes to the verse start;
     * without them it restarts the chapter while playing and goes to the previous chapter
     * otherwise.
     */
    private void createNavigationButtons(LinearLayout layout) {
        boolean rtl = isRightToLeft();
        createPlayButton(rtl);
        createPauseButton();
        prevChapterButton = createIconButton(getPrevIcon(rtl), 0, 1);
        prevChapterButton.setContentDescription(getLocalizedString("Button_Previous"));
        rewindButton = createIconButton(getRewindIcon(rtl), 4, 4);
        rewindButton.setContentDescription(getLocalizedString("Button_Rewind"));
        forwardButton = createIconButton(getForwardIcon(rtl), 4, 4);
        forwardButton.setContentDescription(getLocalizedString("Button_Forward"));
        nextChapterButton = createIconButton(getNextIcon(rtl), 1, 0);
        nextChapterButton.setContentDescription(getLocalizedString("Button_Next"));
        List<ImageButton> list = new ArrayList<>();
        list.add(prevChapterButton);
        list.add(rewindButton);
        list.add(pauseButton);
        list.add(playButton);
        list.add(forwardButton);
        list.add(nextChapterButton);
        if (rtl) {
            Collections.reverse(list);
        }
        for (ImageButton button : list) {
            layout.addView(button);
        }
        prevChapterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AudioChapter audio = BookFragment.this.getChapterEntry(BookFragment.this.getStartReference());
                if (audio != null && audio.hasPhrases()) {
                    BookFragment.this.navigateAudio(0);
                } else if (BookFragment.this.isPlayerPlaying()) {
                    BookFragment.this.restartChapter();
                } else {
                    BookFragment.this.goToPreviousChapter();
                }
            }
        });
        rewindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BookFragment.this.navigateAudio(1);
            }
        });
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BookFragment.this.navigateAudio(2);
            }
        });
        nextChapterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BookFragment.this.navigateAudio(3);
            }
        });
    }

    private void setCurrentChapter(Verse chapter) {
        getProject().setCurrentChapter(chapter);
    }

    /**
     * Moves the secondary pager to the chapter with the same number in the secondary book,
     * refreshing it if needed, or locks it when that book has no such chapter.
     */
    private void syncSecondaryPager(boolean smoothScroll) {
        Document book = getSecondaryBook();
        Verse chapter = getStartReference();
        int position = -1;
        if (chapter != null) {
            position = findChapterPosition(book, chapter.getVerse());
        }
        if (position >= 0) {
            secondaryPager.setSwipeable(true);
            secondaryAdapter.setLocked(false);
            secondaryPager.setCurrentItem(position, smoothScroll);
            ChapterFragment fragment = secondaryAdapter.getCurrentFragment();
            if (fragment != null && fragment.needsRefresh()) {
                fragment.refreshContent();
            }
        } else {
            disableSecondaryPager();
        }
    }

    /**
     * Chapter length in ms: the total of the phrase timings, else the prepared player's duration
     * (saved on the single file), else the timing duration for a chapter without a file, or 5000
     * ms when there is no timing either. This matches the filler length chosen in
     * prepareChapterAudio.
     */
    private int getChapterDuration(Verse chapter) {
        int duration = 0;
        AudioChapter audio = chapter.getAudio();
        if (audio != null) {
            duration = audio.getPhrases().getTotalDuration();
            if (duration == 0) {
                if (audio.hasAudioFile()) {
                    MediaPlayer player = getMediaPlayer();
                    if (player != null && getAudioController().getCurrent().isPrepared()) {
                        duration = player.getDuration();
                        if (audio.hasFile()) {
                            audio.getAudioFile().setDuration(duration);
                        }
                    }
                } else if (!audio.hasTimedEntry()) {
                    duration = 5000;
                } else {
                    duration = audio.getTiming().getDuration();
                }
            }
        }
        return duration;
    }

    /**
     * Creates the fragment with the book id in its arguments, where onCreateView reads it.
     */
    public static BookFragment newInstance(String bookId) {
        BookFragment fragment = new BookFragment();
        Bundle bundle = new Bundle();
        bundle.putString("book-id", bookId);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Centres the handle on the divider at the given primary size and sets the two grip lines,
     * each apart by twice its thickness, centred as a pair on the handle. Gravity 0 makes the
     * margins plain offsets from the frame's top-left. The size is also stored as a percentage of
     * the frame (400 of 1000 px gives 40) under size-portrait or size-landscape, which
     * createTwoPanes reads when it builds the panes again.
     */
    private void layoutSeparator(int size) {
        Layout config = getProjectConfig().getLayouts().findByMode(PaneLayout.TWO_PANE);
        FrameLayout.LayoutParams handleParams = (FrameLayout.LayoutParams) separatorView.getLayoutParams();
        FrameLayout.LayoutParams gripParams = (FrameLayout.LayoutParams) separatorGrip.getLayoutParams();
        FrameLayout.LayoutParams secondGripParams = (FrameLayout.LayoutParams) secondGrip.getLayoutParams();
        int secondGripLeft;
        int gripTop;
        int secondGripTop;
        int handleLeft;
        int handleTop;
        int gripLeft;
        if (isPortrait()) {
            handleLeft = paneContainer.getMeasuredWidth() / 2 - separatorView.getMeasuredWidth() / 2;
            handleTop = size - separatorView.getMeasuredHeight() / 2;
            secondGripLeft = separatorView.getMeasuredWidth() / 2 + handleLeft - separatorGrip.getMeasuredWidth() / 2;
            int gap = separatorGrip.getMeasuredHeight() * 2;
            gripTop = separatorView.getMeasuredHeight() / 2 + handleTop - separatorGrip.getMeasuredHeight() / 2 - (separatorGrip.getMeasuredHeight() + gap) / 2;
            secondGripTop = gap + (separatorGrip.getMeasuredHeight() + gripTop);
            int percent = size * 100 / paneContainer.getMeasuredHeight();
            config.getOptions().put("size-portrait", percent);
            gripLeft = secondGripLeft;
        } else {
            handleLeft = size - separatorView.getMeasuredWidth() / 2;
            handleTop = paneContainer.getMeasuredHeight() / 2 - separatorView.getMeasuredHeight() / 2;
            int center = separatorView.getMeasuredWidth() / 2 + handleLeft - separatorGrip.getMeasuredWidth() / 2;
            int gap = separatorGrip.getMeasuredWidth() * 2;
            gripLeft = center - (separatorGrip.getMeasuredWidth() + gap) / 2;
            secondGripLeft = gap + (separatorGrip.getMeasuredWidth() + gripLeft);
            secondGripTop = separatorView.getMeasuredHeight() / 2 + handleTop - separatorGrip.getMeasuredHeight() / 2;
            int percent = size * 100 / paneContainer.getMeasuredWidth();
            config.getOptions().put("size-landscape", percent);
            gripTop = secondGripTop;
        }
        handleParams.gravity = 0;
        gripParams.gravity = 0;
        secondGripParams.gravity = 0;
        handleParams.setMargins(handleLeft, handleTop, 0, 0);
        gripParams.setMargins(gripLeft, gripTop, 0, 0);
        secondGripParams.setMargins(secondGripLeft, secondGripTop, 0, 0);
        separatorView.requestLayout();
        separatorGrip.requestLayout();
        secondGrip.requestLayout();
    }

    /**
     * Builds the seek row: time labels either side of a seek bar with a maximum of 2000.
     * Right-to-left uses a different seek bar layout and swaps the labels, so the elapsed time
     * stays on the reading side; user moves seek within the chapter.
     */
    private void createSeekBarRow(LinearLayout layout) {
        boolean rtl = isRightToLeft();
        TextView leftLabel = new TextView(getActivity());
        LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(-2, -2);
        leftParams.setMargins(0, 0, 0, 0);
        leftLabel.setLayoutParams(leftParams);
        leftLabel.setPadding(dpToPx(12), dpToPx(3), dpToPx(8), dpToPx(3));
        leftLabel.setTextColor(-7829368);
        layout.addView(leftLabel);
        progressSeekBar = (SeekBar) LayoutInflater.from(getActivity())
                .inflate(rtl ? R.layout.audio_seekbar_rtl : R.layout.audio_seekbar, null);
        LinearLayout.LayoutParams seekParams = new LinearLayout.LayoutParams(0, dpToPx(30));
        seekParams.weight = 1.0F;
        seekParams.setMargins(0, 0, 0, 0);
        progressSeekBar.setLayoutParams(seekParams);
        progressSeekBar.setMax(2000);
        progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser) {
                    BookFragment.this.seekToProgress(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {}

            @Override
            public void onStopTrackingTouch(SeekBar bar) {}
        });
        layout.addView(progressSeekBar);
        TextView rightLabel = new TextView(getActivity());
        LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(-2, -2);
        rightParams.setMargins(0, 0, 0, 0);
        rightLabel.setLayoutParams(rightParams);
        rightLabel.setPadding(dpToPx(8), dpToPx(3), dpToPx(12), dpToPx(3));
        rightLabel.setTextColor(-7829368);
        layout.addView(rightLabel);
        elapsedLabel = rtl ? rightLabel : leftLabel;
        remainingLabel = !rtl ? rightLabel : leftLabel;
    }

    /**
     * Moves both pagers to the current chapter, with a 1000 ms scroll when smooth (set back to the
     * default by resumeHighlighting or refreshHighlight), then tells the activity which book is
     * shown. updatingPages stops the page listener from reporting these moves as swipes.
     */
    private void syncPagers(boolean smoothScroll) {
        if (primaryPager != null) {
            if (smoothScroll) {
                setScrollDuration(1000);
            }
            updatingPages = true;
            Document book = getActiveBook();
            int position = findChapterPositionForDocument(book);
            primaryPager.setCurrentItem(position, smoothScroll);
            if (secondaryPager != null) {
                syncSecondaryPager(smoothScroll);
            }
            updatingPages = false;
            audioListener.onBookChanged(book);
        }
    }

    /**
     * Fills the overlay bar: play and pause, a seek bar across the whole book, a time label and
     * the full-screen buttons, reversed for right-to-left languages.
     */
    private void fillOverlayBar(LinearLayout layout) {
        List<View> list = new ArrayList<>();
        boolean rtl = isRightToLeft();
        createPlayButton(rtl);
        createPauseButton();
        playButton.setPadding(20, 6, 12, 6);
        pauseButton.setPadding(20, 6, 12, 6);
        list.add(playButton);
        list.add(pauseButton);
        progressSeekBar = rtl ? new ReversedSeekBar(getActivity()) : new SeekBar(getActivity());
        LinearLayout.LayoutParams seekParams = new LinearLayout.LayoutParams(0, -1);
        seekParams.weight = 1.0F;
        seekParams.setMargins(0, 0, 0, 0);
        progressSeekBar.setLayoutParams(seekParams);
        progressSeekBar.setPadding(12, 6, 12, 6);
        progressSeekBar.setMax(2000);
        progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser) {
                    Document book = BookFragment.this.getActiveBook();
                    Verse current = BookFragment.this.getStartReference();
                    // Turns the bar position into a time in the book and finds its page: with a
                    // 300000 ms book, progress 500 of 2000 is 75000 ms. Moving to another page
                    // stops the audio and leaves it paused there.
                    Verse target = book.getPage(book.getPageForTime((int) ((long) book.getTotalDuration() * progress / bar.getMax())));
                    if (target != current) {
                        BookFragment.this.stopAudio();
                        BookFragment.this.setCurrentChapter(target);
                        BookFragment.this.syncPagers(false);
                        BookFragment.this.setPlayState(PlaybackState.PAUSED);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {}

            @Override
            public void onStopTrackingTouch(SeekBar bar) {}
        });
        list.add(progressSeekBar);
        positionLabel = new TextView(getActivity());
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(-2, -2);
        labelParams.setMargins(0, 0, 0, 0);
        positionLabel.setLayoutParams(labelParams);
        positionLabel.setPadding(20, 6, 24, 6);
        positionLabel.setTextColor(-1);
        list.add(positionLabel);
        list.add(createFullscreenButton());
        list.add(createExitFullscreenButton());
        if (rtl) {
            Collections.reverse(list);
        }
        for (View view : list) {
            layout.addView(view);
        }
    }

    /**
     * Retints each audio button with the style's icon colour, using mirrored icons for
     * right-to-left languages.
     */
    private void updateButtonColors(boolean lightIcons) {
        boolean rtl = isRightToLeft();
        int color = ColorUtils.parseColor(getProjectConfig().formatMarkerDefault("ui.bar.audio.icon", "color"), -7829368);
        tintButton(pauseButton, R.drawable.ic_action_playback_pause_dark, color);
        tintButton(playButton, getPlayIcon(rtl), color);
        tintButton(prevChapterButton, getPrevIcon(rtl), color);
        tintButton(rewindButton, getRewindIcon(rtl), color);
        tintButton(forwardButton, getForwardIcon(rtl), color);
        tintButton(nextChapterButton, getNextIcon(rtl), color);
    }

    private boolean resizePanes(int size) {
        return isPortrait() ? resizePanesVertically(size) : resizePanesHorizontally(size);
    }

    private int getPlayIcon(boolean rtl) {
        return rtl ? R.drawable.ic_action_playback_play_rtl_black
                : R.drawable.ic_action_playback_play_black;
    }

    /**
     * Finds the book in the first collection, makes it the project's current book (null when not
     * found), and loads and opens it.
     */
    private Document openPrimaryBook(String id) {
        Document book = null;
        Project2 collection = getPrimaryCollection();
        if (collection != null) {
            book = collection.findBookByAbbreviation(id);
            getProject().setCurrentBook(book);
            if (book != null) {
                if (!book.isLoaded()) {
                    getComponents().loadBook(collection, book);
                }
                getComponents().openBook(collection, book);
            }
        }
        return book;
    }

    /**
     * Gives the primary pane a fixed height from a drag, clamped between 0 and the container less
     * the divider: with a 1200 px container and 6 px divider, 1500 becomes 1194. Growing the
     * primary pane is refused while the secondary pane is already at 0 px. The secondary pane gets
     * weight 1 and the handle follows.
     */
    private boolean resizePanesVertically(int position) {
        int clamped = Math.max(0, position);
        int containerHeight = pagerContainer.getMeasuredHeight();
        int height = Math.min(clamped, containerHeight - paneDivider.getMeasuredHeight());
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) primaryPager.getLayoutParams();
        int currentHeight = layoutParams.height != -1 ? layoutParams.height : containerHeight;
        boolean resized;
        if (secondaryPager.getMeasuredHeight() < 1 && height > currentHeight) {
            resized = false;
        } else {
            if (height >= 0) {
                layoutParams.height = height;
                layoutParams.weight = 0.0F;
            }
            expandSecondary();
            primaryPager.setLayoutParams(layoutParams);
            layoutSeparator(layoutParams.height);
            resized = true;
        }
        return resized;
    }

    /**
     * The previous and next icons swap in right-to-left layouts, and so do rewind and forward.
     */
    private int getPrevIcon(boolean rtl) {
        return rtl ? R.drawable.ic_action_playback_next_dark
                : R.drawable.ic_action_playback_prev_dark;
    }

    /**
     * Like openPrimaryBook but leaves the project's current book unchanged.
     */
    private Document openSecondaryBook(String id) {
        Document book = null;
        Project2 collection = getSecondaryCollection();
        if (collection != null) {
            book = collection.findBookByAbbreviation(id);
            if (book != null) {
                if (!book.isLoaded()) {
                    getComponents().loadBook(collection, book);
                }
                getComponents().openBook(collection, book);
            }
        }
        return book;
    }

    /**
     * Same as resizePanesVertically, along the width in landscape.
     */
    private boolean resizePanesHorizontally(int position) {
        int clamped = Math.max(0, position);
        int containerWidth = pagerContainer.getMeasuredWidth();
        int width = Math.min(clamped, containerWidth - paneDivider.getMeasuredWidth());
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) primaryPager.getLayoutParams();
        int currentWidth = layoutParams.width != -1 ? layoutParams.width : containerWidth;
        boolean resized;
        if (secondaryPager.getMeasuredWidth() < 1 && width > currentWidth) {
            resized = false;
        } else {
            if (width >= 0) {
                layoutParams.width = width;
                layoutParams.weight = 0.0F;
            }
            expandSecondary();
            primaryPager.setLayoutParams(layoutParams);
            layoutSeparator(layoutParams.width);
            resized = true;
        }
        return resized;
    }

    /**
     * Finds the book and chapter at a secondary pager position and returns the primary pager
     * position of the same chapter, opening that book in the primary collection. A position with
     * no chapter maps to the book's first page; -1 when the book is missing.
     */
    private int findPrimaryPosition(int secondaryIndex) {
        int result = -1;
        Project2 primary = getPrimaryCollection();
        Project2 secondary = getSecondaryCollection();
        DocumentRef position = getComponents().findPosition(secondary, secondaryIndex);
        if (position.hasDocument()) {
            Document book = primary.findBookByAbbreviation(position.getDocument().getBookId());
            if (book != null) {
                getComponents().openBook(primary, book);
                int number;
                if (position.hasPage()) {
                    number = position.getPage().getVerse();
                } else {
                    number = 0;
                }
                Verse chapter;
                if (number > 0) {
                    chapter = book.getPage(number);
                } else {
                    chapter = book.getFirstPage();
                }
                if (chapter != null) {
                    result = getChapterPagePosition(book, chapter);
                }
            }
        }
        return result;
    }

    private int getNextIcon(boolean rtl) {
        return rtl ? R.drawable.ic_action_playback_prev_dark
                : R.drawable.ic_action_playback_next_dark;
    }

    /**
     * Shows the configured not-found message with %filename% replaced by the file name, or the
     * localised default when none is configured.
     */
    private void showFileNotFound(String path) {
        String fileName = StringUtils.getFileName(path);
        String message = getTimingStore().getFileNotFoundMessage();
        if (StringUtils.isNotEmpty(message)) {
            showAlert(message.replaceAll("%filename%", fileName));
        } else {
            showMessage(getLocalizedString("Audio_File_Not_Found"));
        }
    }

    private int getRewindIcon(boolean rtl) {
        return rtl ? R.drawable.ic_action_playback_forw_dark
                : R.drawable.ic_action_playback_rew_dark;
    }

    private ChapterFragment getPaneFragment(int pane) {
        return pane > 0 ? getSecondaryFragment() : getPrimaryFragment();
    }

    /**
     * An empty colour with mode 0 removes the highlight; the caption is hidden even when no id is
     * given.
     */
    private void clearTextHighlight(String id) {
        if (StringUtils.isNotEmpty(id)) {
            ChapterFragment fragment = getPrimaryFragment();
            if (fragment != null) {
                fragment.highlightVerse(id, "", 0);
            }
        }
        clearTitleLabel();
    }

    private int getForwardIcon(boolean rtl) {
        return rtl ? R.drawable.ic_action_playback_rew_dark
                : R.drawable.ic_action_playback_forw_dark;
    }

    private void applyFontSize(int size) {
        ChapterFragment primary = getPrimaryFragment();
        if (primary != null) {
            primary.setFontSize(size);
        }
        ChapterFragment secondary = getSecondaryFragment();
        if (secondary != null) {
            secondary.setFontSize(size);
        }
    }

    private boolean isFeatureEnabled(String feature) {
        return getProjectConfig().hasFeature(feature);
    }

    private void updateElapsedLabel(int elapsed) {
        if (elapsedLabel != null) {
            String text = formatTime(elapsed);
            elapsedLabel.setText(text);
        }
    }

    /**
     * Play loads the audio first if the controller or its current player is not ready. If a
     * download is then needed, it asks for one and remembers to start once it completes; otherwise
     * it starts when ready.
     */
    private void createPlayButton(boolean rtl) {
        playButton = createIconButton(getPlayIcon(rtl), 14, 10);
        playButton.setContentDescription(getLocalizedString("Button_Play"));
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AudioController audioController = BookFragment.this.getAudioController();
                ChapterPlayer current = audioController.getCurrent();
                boolean ready = current != null && current.isPrepared();
                if (!audioController.isReady() || !ready) {
                    BookFragment.this.loadAudio();
                    ChapterPlayer loaded = audioController.getCurrent();
                    ready = loaded != null && loaded.isPrepared();
                }
                if (BookFragment.this.isDownloadNeeded()) {
                    BookFragment.this.resumeOnDownload = true;
                    BookFragment.this.requestDownload();
                } else if (ready) {
                    BookFragment.this.resumePlayback();
                }
            }
        });
    }

    private String formatTime(int milliseconds) {
        return StringUtils.formatTime(milliseconds);
    }

    /**
     * Moves to the next chapter and loads its audio (and plays when asked) only if it has audio;
     * returns null, without moving, when there is no next chapter or it has no audio.
     */
    private Verse goToNextAudioChapter(boolean play) {
        Verse chapter = getNextChapter();
        if (chapter != null) {
            if (chapter.hasAudio()) {
                setCurrentChapter(chapter);
                syncPagers(true);
                loadAudio();
                if (play) {
                    resumePlayback();
                }
            } else {
                chapter = null;
            }
        }
        return chapter;
    }

    /**
     * Builds a prepared, silent ChapterPlayer of the given length and adds it to the chain. The
     * track is seeked so that what remains equals the duration: 5000 ms uses the ten-second track
     * and starts near 5000. If preparing fails, the player is released and null is returned.
     */
    private ChapterPlayer createFillerPlayer(int duration) {
        ChapterPlayer chapterPlayer = null;
        MediaPlayer player = createSilencePlayer(duration);
        setCompletionListener(player);
        if (player != null) {
            try {
                player.prepare();
                int length = player.getDuration();
                int start = Math.max(0, length - duration);
                if (start > 0 && start < length) {
                    seekPlayer(player, start);
                }
                chapterPlayer = attachPlayer(player);
                chapterPlayer.setPrepared(true);
                chapterPlayer.setSilent(true);
                chapterPlayer.setTargetDuration(duration);
            } catch (Exception e1) {
                player.release();
            }
        }
        return chapterPlayer;
    }

    /**
     * Opens the next book and plays from its first chapter, but only if that chapter has audio.
     */
    private void goToNextBook(boolean play) {
        Document book = getNextBook();
        if (book != null) {
            getComponents().openBook(getProject().getCollection(book), book);
            List<Verse> chapters = getChapters(book);
            if (chapters != null && !chapters.isEmpty()) {
                Verse chapter = chapters.get(0);
                if (chapter.hasAudio()) {
                    getProject().setCurrentBook(book);
                    setCurrentChapter(chapter);
                    syncPagers(true);
                    loadAudio();
                    if (play) {
                        resumePlayback();
                    }
                }
            }
        }
    }

    // Creates a player for a bundled silence track long enough to cover the given duration
    private MediaPlayer createSilencePlayer(int duration) {
        MediaPlayer player = new MediaPlayer();
        int resource = getSilenceResource(duration);
        AssetFileDescriptor descriptor = getActivity().getResources().openRawResourceFd(resource);
        boolean sourceSet;
        if (descriptor != null) {
            sourceSet = false;
            try {
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                        descriptor.getLength());
                sourceSet = true;
            } catch (Exception e1) {}
            try {
                descriptor.close();
            } catch (Exception e1) {}
        } else {
            sourceSet = false;
        }
        if (!sourceSet) {
            player.release();
            player = null;
        }
        return player;
    }

    private Verse goToPreviousAudioChapter(boolean play) {
        Verse chapter = getPreviousChapter();
        if (chapter != null) {
            if (chapter.hasAudio()) {
                setCurrentChapter(chapter);
                syncPagers(true);
                loadAudio();
                if (play) {
                    resumePlayback();
                }
            } else {
                chapter = null;
            }
        }
        return chapter;
    }

    /**
     * Durations over 10000 ms use the one-minute track, others the ten-second track.
     */
    private int getSilenceResource(int duration) {
        return duration > 10000 ? R.raw.silence_1min
                : R.raw.silence_10sec;
    }

    private void setDownloadNeeded(boolean needed) {
        getProjectConfig().getPrefStore().setBoolean("audio-download-needed", needed);
    }

    /**
     * Seeks within the current player to the bar's share of the chapter: progress 1000 of 2000 in
     * a 90000 ms chapter seeks to 45000. The elapsed label is updated even when there is no
     * player.
     */
    private void seekToProgress(int progress) {
        Verse chapter = getStartReference();
        if (chapter != null) {
            MediaPlayer player = getMediaPlayer();
            int duration = getChapterDuration(chapter);
            int position = (int) ((double) progress / progressSeekBar.getMax() * duration);
            if (player != null) {
                seekPlayer(player, position);
            }
            updateElapsedLabel(position);
        }
    }

    private void setBackgroundAudioReady(boolean ready) {
        getProjectConfig().setBackgroundAudioPrepared(ready);
    }

    /**
     * Starts whichever player is current once the delay has passed, on the timer's own thread,
     * then cancels the timer.
     */
    private void startPlayerAfterDelay(int delay) {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                MediaPlayer player = BookFragment.this.getMediaPlayer();
                if (player != null) {
                    player.start();
                }
                timer.cancel();
            }
        }, delay);
    }

    /**
     * A filled icon in a fixed red for a bookmarked selection, an outline in the default tint
     * otherwise.
     */
    private void updateBookmarkIcon(boolean bookmarked) {
        int icon = bookmarked ? R.drawable.ic_bookmark_black_24dp
                : R.drawable.ic_bookmark_border_black_24dp;
        int color = bookmarked ? Color.parseColor("#B20000") : -7829368;
        tintButton(bookmarkButton, icon, color);
    }

    /**
     * Picture stories navigate across chapters; other books navigate within the chapter and move
     * to the next or previous chapter at its ends.
     */
    private void navigateAudio(int direction) {
        MediaPlayer player = getMediaPlayer();
        if (getActiveBook().isPictureStory()) {
            moveAcrossChapters(direction, player);
        } else {
            moveToSegment(direction, player);
        }
    }

    /**
     * Fades the audio out in steps on a daemon timer: the interval is the duration divided by the
     * steps left, so 2000 ms over 20 steps is 100 ms. When no steps remain, the timer stops, audio
     * stops, and onPlaybackCompleted is posted to the main thread 100 ms later.
     */
    private void fadeOutAndFinish(int duration) {
        Timer timer = new Timer(true);
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                AudioController audioController = BookFragment.this.getAudioController();
                audioController.fadeStep();
                if (audioController.getRemainingFadeSteps() == 0) {
                    timer.cancel();
                    timer.purge();
                    BookFragment.this.stopAudioAndBackground();
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BookFragment.this.onPlaybackCompleted();
                        }
                    }, 100L);
                }
            }
        };
        int interval = duration / getAudioController().getRemainingFadeSteps();
        timer.schedule(task, interval, interval);
    }

    /**
     * Refreshes a resumed page at an index, ignoring indexes outside the adapter.
     */
    private void refreshPageAt(int position) {
        if (position >= 0 && position < primaryAdapter.getCount()) {
            ChapterFragment fragment = (ChapterFragment) primaryAdapter.instantiateItem(primaryPager, position);
            if (fragment != null && fragment.isResumed()) {
                fragment.refreshContent();
            }
        }
    }

    private void postResumeHighlighting(int millisDelay) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BookFragment.this.resumeHighlighting();
            }
        }, millisDelay);
    }

    private void postHighlightRefresh(int delay) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BookFragment.this.refreshHighlight();
            }
        }, delay);
    }

    private void setScrollDuration(int duration) {
        if (pagerScroller != null) {
            pagerScroller.setScrollDuration(duration);
        }
    }

    /**
     * Ends selection in the primary pane and re-enables the swipe that beginTextSelection turned
     * off.
     */
    public void endTextSelection() {
        ChapterFragment fragment = getPrimaryFragment();
        if (fragment != null) {
            fragment.clearSelectionState();
        }
        primaryPager.setSwipeable(true);
    }

    /**
     * In book-offset mode the book shown can change as the reader swipes, so the project's current
     * book is used.
     */
    public String getBookId() {
        return isBookOffsetMode() ? getProjectBook().getBookId() : bookId;
    }

    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        updateSeparatorPosition();
    }

    public void goToElement(String elementId, boolean highlight) {
        ChapterFragment fragment = getPrimaryFragment();
        if (fragment != null) {
            fragment.goToElement(elementId, highlight);
        }
    }

    /**
     * Normalises the state, stores it in the controller and updates the bars. With audio enabled,
     * OFF and NO_AUDIO become PAUSED, and a chapter without audio is NO_AUDIO; with audio disabled
     * the state is OFF. While playing in overlay mode the bars slide away 2500 ms later; in other
     * modes the bar stays visible.
     */
    public void setPlayState(PlaybackState state) {
        AudioController audioController = getAudioController();
        if (audioController != null && audioController.isEnabled()) {
            if (state == PlaybackState.OFF || state == PlaybackState.NO_AUDIO) {
                state = PlaybackState.PAUSED;
            }
            if (!hasChapterAudio()) {
                state = PlaybackState.NO_AUDIO;
            }
        } else {
            state = PlaybackState.OFF;
        }
        if (audioController != null) {
            audioController.setState(state);
        }
        if (barLayout != null) {
            switch (state) {
                case PLAYING:
                    setButtonVisible(pauseButton, true);
                    setButtonVisible(playButton, false);
                    if (isOverlayMode()) {
                        if (topBarLayout != null) {
                            updateSelectorLabel();
                            if (isActionBarVisible()) {
                                topBarLayout.clearAnimation();
                                topBarLayout.setVisibility(4);
                            }
                        }
                        if (isAudioBarVisible()) {
                            hideBarsAnimated(PlaybackState.PLAYING, 2500);
                        }
                        break;
                    }
                    barLayout.setVisibility(0);
                    showBottomSeparator();
                    updateNavigationButtons();
                    barHidden = false;
                    break;
                case OFF:
                case NO_AUDIO:
                    barLayout.setVisibility(8);
                    hideBottomSeparator();
                    if (topBarLayout != null) {
                        topBarLayout.setVisibility(8);
                    }
                    break;
                case PAUSED:
                    barLayout.setVisibility(0);
                    barLayout.clearAnimation();
                    barHidden = false;
                    showBottomSeparator();
                    if (topBarLayout != null) {
                        topBarLayout.clearAnimation();
                        updateSelectorLabel();
                        if (isActionBarVisible()) {
                            topBarLayout.setVisibility(4);
                        } else {
                            topBarLayout.setVisibility(0);
                        }
                    }
                    setButtonVisible(pauseButton, false);
                    setButtonVisible(playButton, true);
                    updateNavigationButtons();
                    break;
                default:
                    break;
            }
            // In overlay mode, the fullscreen button shows while the action bar is visible and the
            // exit button while it is hidden.
            if (isOverlayMode()) {
                boolean actionBarHidden = !isActionBarVisible();
                setButtonVisible(fullscreenButton, !actionBarHidden);
                setButtonVisible(exitFullscreenButton, actionBarHidden);
                barLayout.requestLayout();
            }
            updateProgress();
        }
    }

    /**
     * Scrolls the other pane to a location reported by one pane: a report from the secondary
     * collection scrolls the primary pane, any other the secondary pane. A location matching the
     * last one sent to that pane is skipped, so panes do not keep scrolling each other. The work
     * runs 100 ms later on the main thread.
     */
    public void syncOtherPaneScroll(final Match location, final String collectionId) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean shouldProcess = true;
                ChapterFragment fragment;
                if (BookFragment.this.getProject().getProject(collectionId) == BookFragment.this.getSecondaryCollection()) {
                    if (BookFragment.this.primaryScrollTarget != null && BookFragment.this.primaryScrollTarget.matches(location)) {
                        shouldProcess = false;
                    }
                    if (shouldProcess) {
                        fragment = BookFragment.this.getPrimaryFragment();
                        BookFragment.this.primaryScrollTarget = location;
                    } else {
                        fragment = null;
                    }
                } else {
                    if (BookFragment.this.secondaryScrollTarget != null && BookFragment.this.secondaryScrollTarget.matches(location)) {
                        shouldProcess = false;
                    }
                    if (shouldProcess) {
                        fragment = BookFragment.this.getSecondaryFragment();
                        BookFragment.this.secondaryScrollTarget = location;
                    } else {
                        fragment = null;
                    }
                }
                if (shouldProcess && fragment != null) {
                    fragment.clearScrollLock();
                    fragment.scrollToLocation(location);
                }
            }
        }, 100L);
    }

    protected void setAutoDownload(boolean enabled) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean("audio-auto-download", enabled);
        editor.apply();
    }

    public WebViewContainer getPageView() {
        ChapterFragment fragment = getPrimaryFragment();
        return fragment != null ? fragment.getWebView() : null;
    }

    public void refreshPages() {
        syncPagers(false);
    }

    /**
     * Returns true when back was used here: to close the editor on initial navigation, or to close
     * a popup. The secondary pane is checked only when the primary pane had no popup showing.
     */
    public boolean handleBackPressed() {
        boolean handled = false;
        ChapterFragment primary = getPrimaryFragment();
        if (getProject().isInitialNavigation()) {
            // back closes the editor: its text is saved and the page shows again
            getProject().setInitialNavigation(false);
            if (primary != null && primary.getEditorHelper() != null) {
                primary.closeEditor();
                return true;
            }
        }
        if (primary != null) {
            handled = primary.isPopupShowing();
            primary.dismissPopupWindow();
        }
        if (!handled) {
            ChapterFragment secondary = getSecondaryFragment();
            if (secondary != null) {
                handled = secondary.isPopupShowing();
                secondary.dismissPopupWindow();
            }
        }
        return handled;
    }

    public void closeOverlays() {
        ChapterFragment primary = getPrimaryFragment();
        if (primary != null) {
            primary.dismissPopupWindow();
        }
        ChapterFragment secondary = getSecondaryFragment();
        if (secondary != null) {
            secondary.dismissPopupWindow();
        }
    }

    /**
     * Applies the zoom level to the visible pages and their neighbours in both pagers.
     */
    public void updateFontSize() {
        int size = getProjectConfig().getZoomLevel();
        applyFontSize(size);
        applyFontSizeToNeighbors(primaryPager, size);
        applyFontSizeToNeighbors(secondaryPager, size);
    }

    /**
     * Reapplies theme colours to the pagers, bars, separator, visible pages and their neighbours,
     * and redraws the current phrase's highlight.
     */
    public void updateColors() {
        int background = ColorUtils.parseColor(getProjectConfig().formatMarkerDefault("ui.background", "background-color"), -1);
        primaryPager.setBackgroundColor(background);
        if (secondaryPager != null) {
            secondaryPager.setBackgroundColor(background);
        }
        updateBarColors();
        resetSeparatorColors();
        updateTextSelectColors();
        updateSeparatorShadow();
        ChapterFragment primary = getPrimaryFragment();
        if (primary != null) {
            primary.applyTheme();
        }
        ChapterFragment secondary = getSecondaryFragment();
        if (secondary != null) {
            secondary.applyTheme();
        }
        if (currentSegment != null) {
            highlightSegment(currentSegment, 0);
        }
        refreshNeighborStyles(primaryPager);
        refreshNeighborStyles(secondaryPager);
    }

    /**
     * Loads the current chapter's audio: clears any selection, checks storage permission, fills in
     * FCBH file names from the cache, loads timings if missing and clears old highlights. It then
     * prepares the main chain and the background track, asks for a download if either is missing
     * (only when the audio bar is hidden, since the Play button handles it otherwise), and sets
     * analytics. A chapter without an audio entry stops playback.
     */
    public void loadAudio() {
        Project project = getProject();
        Verse chapter = getStartReference();
        clearSelection();
        hideTextSelectBars();
        AudioChapter audio = getChapterEntry(chapter);
        if (audio != null) {
            ContentEntry source = getChapterAudioSource(audio);
            ContentKind type = source != null ? source.getKind() : ContentKind.NONE;
            if (checkStoragePermission(source)) {
                if (type == ContentKind.FCBH) {
                    String name = getAudioDownloader().getFcbhCache().get(getProjectBook(), chapter);
                    if (name != null) {
                        audio.getAudioFile().setPath(name, true);
                    }
                }
                if (!audio.hasPhrases()) {
                    getAudioDownloader().loadTimings(getActiveBook(), chapter);
                }
                if (project.hasGoToReference()) {
                    if (audio.hasPhrases()) {
                        clearAllHighlights();
                    }
                } else if (audio.hasPhrases()) {
                    clearAllHighlights();
                }
                // The seek bar is reset only when the chapter changes, so reloading the same
                // chapter keeps a position the user chose.
                if (progressSeekBar != null && chapter != progressChapter) {
                    progressSeekBar.setProgress(0);
                }
                progressChapter = chapter;
                AudioResult mainResult = prepareChapterAudio(chapter, audio);
                AudioResult backgroundResult = prepareBackgroundAudio(chapter);
                if ((mainResult == AudioResult.DOWNLOAD_NEEDED
                        || backgroundResult == AudioResult.DOWNLOAD_NEEDED) && !isAudioBarVisible()) {
                    requestDownload();
                }
                setAnalyticsInfo(source, audio, chapter);
            }
        } else {
            stopPlayback();
        }
        updatePlayState();
    }

    public void reloadAudio() {
        loadAudio();
    }

    /**
     * Builds the audio bar on first use (the overlay bar for landscape picture stories), loads
     * timings for the chapter if needed, and colours the bar for the current play state.
     */
    public void initAudioBar() {
        if (barLayout == null) {
            LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.barAudioControls);
            if (isOverlayMode()) {
                createOverlayBar(layout);
            } else {
                createAudioBar(layout);
            }
        }
        Verse chapter = getStartReference();
        AudioChapter audio = getChapterEntry(chapter);
        if (audio != null && !audio.hasPhrases()) {
            getAudioDownloader().loadTimings(getActiveBook(), chapter);
        }
        updateBarColors();
        updatePlayState();
    }

    /**
     * Starts playback only when there is a player, no download is pending and the current player
     * is prepared. It clears the go-to reference, starts the ticker, and continues or restarts the
     * top-image transition depending on whether the user paused. With auto-download on and no
     * download running, it also fetches the next chapter.
     */
    public void resumePlayback() {
        ChapterPlayer current = getAudioController().getCurrent();
        if (current != null) {
            MediaPlayer player = current.getPlayer();
            MediaPlayer secondPlayer = getSecondaryMediaPlayer();
            if ((player != null || secondPlayer != null) && !isDownloadNeeded() && current.isPrepared()) {
                resumePlayers(player, secondPlayer);
                getProject().setGoToReference("");
                setPlayState(PlaybackState.PLAYING);
                updateTransitionStyle(PlaybackState.PLAYING);
                startTicker();
                if (pausedByUser) {
                    notifyResumed();
                } else {
                    notifyStarted();
                }
                if (isAutoDownloadEnabled() && !getScriptureApp().hasDownloads()) {
                    preloadNextChapter();
                }
            }
        }
    }

    /**
     * Pauses the main player and, when the auto-play state is PLAYING, the background player.
     * pausedByUser is set only if the main player was actually playing.
     */
    public void pausePlayback() {
        releaseAudioResources();
        MediaPlayer player = getMediaPlayer();
        if (player != null && isPlayerPlaying()) {
            player.pause();
            pausedByUser = true;
        }
        MediaPlayer secondPlayer = getSecondaryMediaPlayer();
        if (secondPlayer != null && getAutoPlayState() == PlaybackState.PLAYING) {
            secondPlayer.pause();
        }
        notifyPaused();
        setPlayState(PlaybackState.PAUSED);
        updateTransitionStyle(PlaybackState.PAUSED);
    }

    public void stopPlayback() {
        stopAudio();
        updatePlayState();
    }

    /**
     * Stops every player, including the background one, and removes the highlight; the state
     * becomes PAUSED.
     */
    public void stopAudio() {
        releaseAudioResources();
        releaseSecondPlayer();
        stopAudioAndBackground();
        notifyPaused();
        clearHighlights();
        setPlayState(PlaybackState.PAUSED);
        updateTransitionStyle(PlaybackState.PAUSED);
    }

    /**
     * Seeks the current player, not the whole chain, back to 0, and plays again only if it was
     * playing.
     */
    protected void restartChapter() {
        MediaPlayer player = getMediaPlayer();
        if (player != null) {
            boolean wasPlaying = AudioController.isPlaying(player);
            pausePlayback();
            seekPlayer(player, 0);
            if (wasPlaying) {
                resumePlayback();
            }
        }
    }

    /**
     * PLAYING if either the main or the auto-play state is playing, otherwise the controller's own
     * state.
     */
    public void updatePlayState() {
        PlaybackState state = getPlayState();
        PlaybackState autoState = getAutoPlayState();
        setPlayState(state != PlaybackState.PLAYING && autoState != PlaybackState.PLAYING
                ? getAudioController() != null ? getAudioController().getPlayState() : PlaybackState.OFF
                : PlaybackState.PLAYING);
    }

    /**
     * Slides the overlay bars back over 500 ms. While playing, a second animation slides them away
     * again after 2500 ms, so barHidden stays true.
     */
    public void showBars() {
        if (progressSeekBar != null && barLayout != null && barHidden) {
            barLayout.setVisibility(0);
            boolean playing;
            if (getAudioController().getPlayState() == PlaybackState.PLAYING) {
                playing = true;
            } else {
                playing = false;
            }
            AnimationSet set = new AnimationSet(true);
            TranslateAnimation showAnimation = new TranslateAnimation(0.0F, 0.0F, barLayout.getHeight(), 0.0F);
            showAnimation.setDuration(500L);
            set.addAnimation(showAnimation);
            if (playing) {
                TranslateAnimation hideAnimation = new TranslateAnimation(0.0F, 0.0F, 0.0F, barLayout.getHeight());
                hideAnimation.setDuration(1500L);
                hideAnimation.setStartOffset(2500L);
                set.addAnimation(hideAnimation);
            }
            set.setFillAfter(true);
            if (topBarLayout != null && !isActionBarVisible()) {
                AnimationSet topSet = new AnimationSet(true);
                TranslateAnimation topShow = new TranslateAnimation(0.0F, 0.0F, -topBarLayout.getHeight(), 0.0F);
                topShow.setDuration(500L);
                topSet.addAnimation(topShow);
                if (playing) {
                    TranslateAnimation topHide = new TranslateAnimation(0.0F, 0.0F, 0.0F, -topBarLayout.getHeight());
                    topHide.setDuration(1500L);
                    topHide.setStartOffset(2500L);
                    topSet.addAnimation(topHide);
                }
                topSet.setFillAfter(true);
                topBarLayout.clearAnimation();
                topBarLayout.setVisibility(0);
                topBarLayout.startAnimation(topSet);
            }
            barLayout.clearAnimation();
            barLayout.startAnimation(set);
            barHidden = playing;
        }
    }

    public void hideAudioBarForSelection() {
        if (barLayout != null) {
            if (isOverlayMode()) {
                updatePlayState();
            } else {
                barLayout.setVisibility(8);
            }
        }
    }

    /**
     * False with no bar. In overlay mode a VISIBLE bar still counts as hidden once it has slid
     * away.
     */
    public boolean isAudioBarVisible() {
        boolean visible = true;
        if (barLayout != null) {
            boolean shown;
            if (barLayout.getVisibility() == 0) {
                shown = true;
            } else {
                shown = false;
            }
            if (shown && isOverlayMode()) {
                if (barHidden) {
                    visible = false;
                }
            } else {
                visible = shown;
            }
        } else {
            visible = false;
        }
        return visible;
    }

    /**
     * Keeps the screen on, asks for audio focus and starts a new ticker thread after stopping the
     * old one; clearing currentSegment makes the first tick highlight again.
     */
    public void startTicker() {
        if (rootView != null) {
            rootView.setKeepScreenOn(true);
        }
        requestAudioFocus();
        currentSegment = null;
        if (ticker != null) {
            ticker.stop();
        }
        ticker = new PlaybackTicker();
        new Thread(ticker).start();
    }

    public void refreshCurrentPages() {
        ChapterFragment fragment = getPrimaryFragment();
        if (fragment != null) {
            fragment.refreshContent();
        }
        refreshPageAt(currentPageIndex - 1);
        refreshPageAt(currentPageIndex + 1);
    }

    /**
     * Run after a page move while playing: restarts the players, highlights the current phrase,
     * starts the ticker and restores the normal scroll speed.
     */
    protected void resumeHighlighting() {
        if (getMediaPlayer() != null) {
            resumeBothPlayers();
            highlightSegment(currentSegment, 1);
            startTicker();
            setScrollDurationDefault();
            notifyStarted();
        }
    }

    protected void refreshHighlight() {
        highlightSegment(currentSegment, 1);
        setScrollDurationDefault();
    }

    /**
     * Offline shows a message; online it downloads at once with auto-download, or asks first.
     */
    public void requestDownload() {
        if (isOnline()) {
            if (isAutoDownloadEnabled()) {
                downloadAudioFiles();
            } else {
                showDownloadDialog();
            }
        } else {
            showAlert(getLocalizedString("Audio_Download_Connect"));
        }
    }

    /**
     * Hides the selection and format bars; the audio bar comes back only when the action bar is
     * visible.
     */
    public void hideTextSelectBars() {
        if (formatBar != null) {
            formatBar.setVisibility(8);
        }
        if (textSelectBar != null) {
            textSelectBar.setVisibility(8);
        }
        hideBottomSeparator();
        if (isActionBarVisible()) {
            updatePlayState();
        }
    }

    public void clearSelection() {
        ChapterFragment fragment = getCurrentPaneFragment();
        if (fragment != null) {
            fragment.clearSelectionState();
        }
    }

    public void refreshSelection() {
        ChapterFragment fragment = getCurrentPaneFragment();
        if (fragment != null) {
            fragment.refreshSelection();
        }
    }

    /**
     * Closes the primary pane's popup and stops swiping so dragging selects text instead of
     * turning the page.
     */
    public void beginTextSelection() {
        ChapterFragment fragment = getPrimaryFragment();
        if (fragment != null) {
            fragment.dismissPopupWindow();
        }
        primaryPager.setSwipeable(false);
    }

    public void goToPosition(int position) {
        ChapterFragment fragment = getPrimaryFragment();
        if (fragment != null) {
            fragment.scrollToVerseIndex(position);
        }
    }

    /**
     * Seeks to the phrase for an element and highlights it. When play is true audio is turned on
     * and loaded first, and playback starts after the seek; nothing happens if the element has no
     * phrase.
     */
    public void playFromElement(String elementId, boolean play) {
        if (play) {
            if (!getAudioController().isEnabled()) {
                getAudioController().setEnabled(true);
            }
            loadAudio();
        }
        if (getMediaPlayer() != null) {
            AudioChapter audio = getChapterEntry(getStartReference());
            if (audio != null) {
                Phrase phrase = audio.getPhrases().findByElementId(elementId);
                if (phrase != null) {
                    clearHighlights();
                    selectSegment(getMediaPlayer(), phrase);
                    if (play) {
                        resumePlayback();
                    }
                }
            }
        }
    }

    /**
     * Shows the selection bar in place of the audio bar, building it on first use; the play button
     * shows only for a parsed chapter.
     */
    public void showTextSelectBar(boolean bookmarked) {
        if (textSelectBar == null) {
            createTextSelectBar();
        }
        hideAudioBarForSelection();
        updateBookmarkIcon(bookmarked);
        if (playSelectionButton != null) {
            Verse chapter = getStartReference();
            boolean canPlay = chapter != null && chapter.isParsed();
            playSelectionButton.setVisibility(canPlay ? 0 : 8);
        }
        updateTextSelectColors();
        bottomSeparator.setVisibility(0);
        textSelectBar.setVisibility(0);
    }

    public void setSelectionColor(int color) {
        ChapterFragment fragment = getCurrentPaneFragment();
        if (fragment != null) {
            fragment.highlightSelection(color);
        }
    }

    public void clearSelectionColor() {
        ChapterFragment fragment = getCurrentPaneFragment();
        if (fragment != null) {
            fragment.clearHighlightSelection();
        }
    }

    /**
     * Switching panes clears the selection in the old pane first.
     */
    public void setCurrentPane(int pane) {
        if (currentPane != pane) {
            clearSelection();
            currentPane = pane;
        }
    }

    /**
     * Plays a single project audio file on a new player added to the chain, after releasing the
     * background player. It is prepared synchronously and started at once, or downloaded with
     * progress when missing.
     */
    public void playAudioFile(String fileId) {
        ResourceSpec file = getProject().findAudioFile(fileId);
        if (file != null) {
            releaseSecondPlayer();
            ChapterPlayer chapterPlayer = attachPlayer(createManagedPlayer());
            if (chapterPlayer != null) {
                chapterPlayer.setFile(file);
                AudioResult result = setPlayerSource(file, chapterPlayer.getPlayer(), false);
                switch (result) {
                    case PREPARED:
                        chapterPlayer.getPlayer().start();
                        break;
                    case DOWNLOAD_NEEDED:
                        downloadAudio(new AudioDownloadItem(getActiveBook(), 0, file), true);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Casts the activity to the three listener types; any missing type throws a ClassCastException
     * naming it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            pageListener = (ViewPager.OnPageChangeListener) activity;
        } catch (ClassCastException e1) {
            throw new ClassCastException(activity.toString() + " must implement OnPageChangeListener");
        }
        try {
            audioListener = (AudioEventListener) activity;
        } catch (ClassCastException e1) {
            throw new ClassCastException(activity.toString() + " must implement OnAudioEventListener");
        }
        try {
            selectedTextListener = (ChapterFragment.SelectedTextListener) activity;
        } catch (ClassCastException e1) {
            throw new ClassCastException(activity.toString() + " must implement mSelectedTextListener");
        }
    }

    @Override
    public void onAudioFocusChange(int focus) {
        // Both short and lasting loss of focus pause playback; other focus changes are ignored.
        switch (focus) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                pausePlayback();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                pausePlayback();
                break;
            default:
                break;
        }
    }

    /**
     * Inflates the layout, reads the book id, opens the book and applies its orientation lock,
     * then builds one or two panes. The pane layout is vertical in portrait and horizontal in
     * landscape; without a project only the empty layout is returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_book, container, false);
        resetBars();
        if (hasProject()) {
            swipeBooks = getProjectConfig().hasFeature("book-swipe-between-books");
            bookId = getArguments().getString("book-id");
            Document book = openPrimaryBook(bookId);
            applyOrientationLock();
            paneContainer = (FrameLayout) rootView.findViewById(R.id.pagerFrame);
            LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.pagerContainer);
            layout.setOrientation(isPortrait() ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            pagerContainer = layout;
            switch (getProjectConfig().getLayouts().getMode()) {
                case TWO_PANE:
                    createTwoPanes(book, openSecondaryBook(bookId), layout);
                    break;
                default:
                    createSinglePane(book, layout);
                    break;
            }
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Cancels polling so it does not reload audio after the fragment has gone.
        if (downloadTask != null) {
            downloadTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        // Reattaches the completion listeners to existing players and restarts the ticker if audio
        // is still playing.
        super.onResume();
        setCompletionListener(getMediaPlayer());
        setBackgroundCompletionListener(getSecondaryMediaPlayer());
        if (isPlayerPlaying()) {
            startTicker();
        }
    }

    @Override
    public void onStop() {
        // Lets the screen sleep, gives up focus and stops the ticker; the players are left as they
        // are.
        super.onStop();
        releaseAudioResources();
    }

    // Polls the running download and reloads the chapter audio when it completes
    private class DownloadPollTask extends DownloadProgressTask {
        private String expectedBookId;
        private int expectedChapter;

        public DownloadPollTask(String expectedBookId, int expectedChapter) {
            // Keeps the book id and chapter of the download so completion reloads audio only if
            // the reader has not moved on.
            super(BookFragment.this.getDownloadManager());
            this.expectedBookId = expectedBookId;
            this.expectedChapter = expectedChapter;
        }

        @Override
        protected long getDownloadId() {
            return BookFragment.this.getProjectConfig().getDownloadId();
        }

        @Override
        protected long getPollInterval() {
            return 512L;
        }

        /**
         * Reports false while further downloads are queued.
         */
        @Override
        protected boolean shouldContinue() {
            return !BookFragment.this.getAudioDownloader().hasQueuedDownloads();
        }

        @Override
        protected void onComplete() {
            BookFragment.this.getScriptureApp().removeDownload(getUrl());
            BookFragment.this.getAudioDownloader().setCurrentDownloadDone(true);
            if (BookFragment.this.getAudioDownloader().hasQueuedDownloads()) {
                BookFragment.this.downloadNext();
            } else {
                BookFragment.this.setDownloadNeeded(false);
                Project project = BookFragment.this.getProject();
                if (project != null) {
                    String currentBookId = project.getCurrentBook() != null ? project.getCurrentBook().getBookId() : "";
                    int currentChapter = project.getCurrentChapter() != null ? project.getCurrentChapter().getVerse() : 1;
                    if (currentBookId.equals(expectedBookId) && currentChapter == expectedChapter) {
                        BookFragment.this.loadAudio();
                        ChapterPlayer current = BookFragment.this.getAudioController().getCurrent();
                        if (BookFragment.this.resumeOnDownload && current != null && current.isPrepared()) {
                            BookFragment.this.resumeOnDownload = false;
                            BookFragment.this.resumePlayback();
                        }
                    }
                }
            }
        }
    }

    // Posts highlight and page ticks every 200 ms and progress ticks every 50 ms until stopped
    private class PlaybackTicker implements Runnable {
        /**
         * Set from the main thread and read by the ticker thread, which ends its loop once it is
         * true.
         */
        private AtomicBoolean stopped = new AtomicBoolean(false);

        public void stop() {
            stopped.set(true);
        }

        @Override
        public void run() {
            // The count cycles 0 to 3, so the highlight and page messages go out on every fourth
            // 50 ms pass and the progress message on every pass; interrupts are ignored.
            int count = 0;
            while (!stopped.get()) {
                if (count == 0) {
                    BookFragment.this.messageHandler.sendEmptyMessage(0);
                    BookFragment.this.messageHandler.sendEmptyMessage(1);
                }
                BookFragment.this.messageHandler.sendEmptyMessage(2);
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e1) {}
                if (++count == 4) {
                    count = 0;
                }
            }
        }
    }
}
