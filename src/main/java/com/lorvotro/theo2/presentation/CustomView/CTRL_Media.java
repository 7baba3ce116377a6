/*
 * Shows a question's picture or video inside a layout and lets the user zoom and pan it with touch
 * gestures. setMedia loads the bitmaps and video file from ContentManager. The first onLayout
 * afterwards sizes the image and video views, computes the fit matrix and registers for surface
 * callbacks; a ready surface leads to prepareVideo, and onPrepared then allows startVideo to play.
 * Touches feed one shared user matrix that onMatrixChanged combines with a per-view fit matrix.
 * onFinishInflate must run before setMedia, setMedia before setVideoControl, and finish releases
 * the player.
 */
package com.lorvotro.theo2.presentation.CustomView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.lorvotro.theo2.ContentManager.ContentManager;
import com.lorvotro.theo2.Core.Question;
import com.lorvotro.theo2.Core.TheoCore;
import com.lorvotro.theo2.R;
import com.lorvotro.theo2.SYSTEM;
import com.lorvotro.theo2.Utilities.Logging.Log_Channel;
import com.lorvotro.theo2.Utilities.Logging.TheoLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Ansicht fuer Fragenbilder und videos CTRL_Media.
 */
public class CTRL_Media extends RelativeLayout implements View.OnTouchListener, TextureView.SurfaceTextureListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Range of the progress bar: progress is position * 1000 / duration, so 3000 ms of a 6000 ms
     * video gives 500.
     */
    private static final int MAX_SEEKBAR = 1000;
    /**
     * Bounds for the user zoom held in matrix; a scale of 1 counts as unzoomed, which lets swipes
     * pass to the parent.
     */
    private static final float MAX_SCALE = 5;
    private static final float MIN_SCALE = 1;
    /**
     * Milliseconds after a touch before the video control bar is hidden again, when fading is
     * enabled.
     */
    private static final long FADE_TIME = 1500;
    /**
     * startVideo and onCompletion call this without a null check, so it must be set before
     * playback.
     */
    private OnMediaListener root;
    /**
     * A non-null file makes onMatrixChanged transform the video view and makes
     * onSurfaceTextureAvailable prepare a player.
     */
    private File video;
    private TextureView videoview;
    private ImageView imageview;
    /**
     * Replaced by prepareVideo and set to null by finish; every use checks it for null except
     * inside the prepared branch of startVideo.
     */
    private MediaPlayer mp;
    private boolean playing = false;
    /**
     * A pending play request that onPrepared consumes once the player is ready.
     */
    private boolean start_on_prepared = false;
    /**
     * Set by pause only when a player exists, so resume restarts only playback that pause stopped.
     */
    private boolean ispaused = false;
    /**
     * Whether the play overlay (media_start) may be shown; forced off while media is still
     * downloading.
     */
    private boolean overlaysVisible = true;
    private TOUCHMODE touchmode = TOUCHMODE.NONE;
    /**
     * Pixel size of the bitmap last shown, used by onLayout to compute the fit scale.
     */
    private float origWidth, origHeight;
    /**
     * User zoom and pan, shared by the image and the video so both move together.
     */
    private Matrix matrix = new Matrix();
    /**
     * Scales and centres the bitmap into the image view; rebuilt on each fitting layout.
     */
    private Matrix matrix_fitXY = new Matrix();
    /**
     * Fit for the video view; onLayout leaves it as identity, so only the user matrix applies to
     * the video.
     */
    private Matrix matrix_fitvideo = new Matrix();
    /**
     * Previous touch point; each move pans by the difference to it.
     */
    private PointF lastdragpoint = new PointF();
    /**
     * Horizontal scale of matrix after the last scale step; exactly 1 means not zoomed.
     */
    private float saveScale = 1f;
    /**
     * How far zoomed content overhangs the view, e.g. a 500 px view at scale 2 gives 500;
     * translate keeps the offset within [-projectX, 0].
     */
    private float projectX;
    private float projectY;
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;
    private ViewGroup videocontrol;
    private boolean fade_videocontrol;
    private SeekBar seekbar;
    /**
     * False makes the next onLayout size the views and rebuild the matrices; setMedia sets it back
     * to false.
     */
    private boolean is_fittedXY = false;
    /**
     * Gates zoom and pan in onTouch; taps are still delivered when it is false.
     */
    private boolean transformingEnabled = true;
    private Question question;
    private Bitmap start_bm;
    private Bitmap stop_bm;
    private Bitmap current_bm;
    /**
     * False while the fallback picture is shown, which disables all gestures in onTouch.
     */
    private boolean hasMedia;
    /**
     * When true the parent may intercept touches, e.g. for page swipes; computed from the previous
     * event.
     */
    private boolean swipetoparent = false;
    /**
     * Set only by onPrepared and cleared by prepareVideo; startVideo acts only when it is true.
     */
    boolean video_prepared = false;
    /**
     * Counts consecutive startVideo calls that found a prepared video without a player.
     */
    private int failedVideoStarts = 0;

    /**
     * Each constructor calls init so the gesture detectors and touch listener exist however the
     * view is created.
     */
    public CTRL_Media(Context context) {
        super(context);
        TheoLog.debug(Log_Channel.CONTROL_MEDIA_INIT, " constructor 1");
        init();
    }

    public CTRL_Media(Context context, AttributeSet attrs) {
        super(context, attrs);
        TheoLog.debug(Log_Channel.CONTROL_MEDIA_INIT, " constructor 2");
        init();
    }

    public CTRL_Media(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TheoLog.debug(Log_Channel.CONTROL_MEDIA_INIT, " constructor 3");
        init();
    }

    /**
     * Bar changes are not applied to the player; the bar is disabled in setVideoControl and driven
     * only by onSurfaceTextureUpdated.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (mp == null) return;
    }

    /**
     * Shows the start still, resets the bar, pauses playback and seeks the player to 1 ms.
     */
    private void gotoStart() {
        current_bm=start_bm;
        setImageBitmap();
        if (seekbar != null) {
            seekbar.setProgress(0);
        }
        if (mp != null) {
            if (mp.isPlaying()) mp.pause();
            mp.seekTo(1);
        }
    }

    /**
     * Shows the stop still, pauses playback and fills the bar; used both at completion and by the
     * end button.
     */
    private void gotoStop() {
        current_bm=stop_bm;
        setImageBitmap();
        if (mp != null) {
            if (mp.isPlaying()) mp.pause();
        }
        if (seekbar != null) {
            seekbar.setProgress(MAX_SEEKBAR);
            TheoLog.debug(Log_Channel.CONTROL_MEDIA, "progress :" + seekbar.getProgress());
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        TheoLog.debug(Log_Channel.CONTROL_MEDIA, "progress :" + seekBar.getProgress());
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        TheoLog.debug(Log_Channel.CONTROL_MEDIA, "progress :" + seekBar.getProgress());
    }

    /**
     * Marks the player paused even if it was not playing, so a later resume starts it.
     */
    public void pause() {
        TheoLog.debug(Log_Channel.CONTROL_MEDIA, "mp=" + mp);
        if (mp != null) {
            if (mp.isPlaying()) {
                mp.pause();
            }
            ispaused = true;
        }

    }

    /**
     * Does nothing unless pause ran first; the flag is cleared so a second resume has no effect.
     */
    public void resume() {
        TheoLog.debug(Log_Channel.CONTROL_MEDIA, "mp=" + mp);
        if (mp != null) {
            if (ispaused) {
                if (!mp.isPlaying()) mp.start();
                ispaused = false;
            }
        }
    }

    /**
     * Attaches this view as its own touch listener so onTouch sees every event before the
     * detectors.
     */
    private void init() {
        mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
        mGestureDetector = new GestureDetector(getContext(), new GestureListener());
        setOnTouchListener(this);
        TheoLog.debug(Log_Channel.CONTROL_MEDIA_INIT, "this =" + this);
    }

    /**
     * Resets and then releases the player; nulling mp makes a later startVideo recreate it through
     * prepareVideo.
     */
    public void finish() {
        if (mp != null) {
            mp.reset();
            mp.release();
        }
        mp = null;
    }


    /**
     * The three child ids must exist in the inflated layout; MATRIX scale type is required for
     * setImageMatrix to take effect.
     */
    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        imageview = (ImageView) findViewById(R.id.media_image);
        imageview.setScaleType(ImageView.ScaleType.MATRIX);
        imageview.setWillNotDraw(false);

        videoview = (TextureView) findViewById(R.id.media_video);
        findViewById(R.id.media_resize).setOnClickListener(this);
    }


    /**
     * Each touch shows the control bar and posts its own hide task, so the bar vanishes FADE_TIME
     * after each touch. Returning true consumes every event, and gestures run only when real media
     * is shown.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (videocontrol != null && fade_videocontrol) {
            videocontrol.setVisibility(VISIBLE);
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    videocontrol.setVisibility(GONE);
                }
            }, FADE_TIME);
        }
        // If there is no zoom/pan - disallow parents to intercept touch events
        v.getParent().requestDisallowInterceptTouchEvent(!swipetoparent);
        TheoLog.debug(Log_Channel.CONTROL_MEDIA, "swipetoparent = " + swipetoparent);
        if (hasMedia) {
            mGestureDetector.onTouchEvent(event);
            if (transformingEnabled) handleTouchEvent(event);
        }
        return true;
    }

    /**
     * Runs the scale detector first so a pinch updates saveScale before the swipe check.
     * swipetoparent set here is read by onTouch only on the next event.
     */
    private void handleTouchEvent(MotionEvent event) {
        swipetoparent = false;
        mScaleDetector.onTouchEvent(event); // detect zooming
        // if zoomed out - swipeleft/right
        if (saveScale == 1) {
            swipetoparent = true;
        }
        PointF curr = new PointF(event.getX(), event.getY());
        switch (event.getActionMasked()) {
            // A first finger starts a drag from its point.
            case MotionEvent.ACTION_DOWN:
                lastdragpoint.set(curr);
                touchmode = TOUCHMODE.DRAG;
                break;

            // While zooming, touchmode is ZOOM and no pan happens, but the point still updates so
            // the drag does not jump when it resumes.
            case MotionEvent.ACTION_MOVE:
                if (touchmode == TOUCHMODE.DRAG) {
                    float deltaX = curr.x - lastdragpoint.x;
                    float deltaY = curr.y - lastdragpoint.y;
                    translate(deltaX, deltaY);
                }
                lastdragpoint.set(curr.x, curr.y);
                break;

            // Lifting any finger ends dragging until a new pointer goes down.
            case MotionEvent.ACTION_UP:
                touchmode = TOUCHMODE.NONE;
                break;

            case MotionEvent.ACTION_POINTER_UP:
                touchmode = TOUCHMODE.NONE;
                break;
            // getX/getY read pointer index 0, so a drag restarted here continues from the first
            // finger's position.
            case MotionEvent.ACTION_POINTER_DOWN:
                lastdragpoint.set(curr);
                touchmode = TOUCHMODE.DRAG;
                break;
        }

        // Applies the matrices after every event, even when nothing moved.
        onMatrixChanged();

    }

    /**
     * Referenz zu Root setzen. Das Root wird ueber wichtige Ereignisse benachrichtigt
     *
     * @param top Top Activity auf die callbacks zugerift werden
     */
    public void setOnVideoClickListener(OnMediaListener top) {
        TheoLog.debug(Log_Channel.CONTROL_MEDIA, "listener =" + top);
        this.root = top;
    }

    /**
     * Das aktuelle Bild wird angezeigt und die Overlays werden passend geschaltet. <br>
     * Die Bildmatrix wird danach direkt aktualisiert
     */
    private void setImageBitmap() {
        TheoLog.debug(Log_Channel.CONTROL_MEDIA_DOWNLOAD, "current_bm = "+current_bm);
        TheoLog.debug(Log_Channel.CONTROL_MEDIA_DOWNLOAD, "overlaysVisible = "+overlaysVisible);
        // current_bm must be non-null here, as its size is read next; setMedia guarantees this
        // with the fallback picture.
        imageview.setImageBitmap(current_bm);
        imageview.bringToFront();
        imageview.invalidate(); // forces redraw of the imageView - Otherwise updates of Bitmaps are not included
        // Dimensionen des Fragen Bitmaps speichern
        origHeight = current_bm.getHeight();
        origWidth = current_bm.getWidth();
        // The play overlay appears only for video questions with overlays enabled and is placed
        // above the image.
        if ( question.hasVideo() && overlaysVisible) {
            findViewById(R.id.media_start).setVisibility(VISIBLE);
            findViewById(R.id.media_start).bringToFront();
        } else {
            findViewById(R.id.media_start).setVisibility(GONE);
        }
        // Keeps the resize button above the image in drawing and touch order.
        findViewById(R.id.media_resize).bringToFront();

        onMatrixChanged();
    }

    /**
     * Contentmanager im Core wird nach Daten für die Frage abegerfragt. <br>
     * Automatisches Bildskalieren zum Seiten Optimum wird per Matrizen erledigt. <br>
     *
     * @param question
     * @param overlays
     */
    public void setMedia(final Question question, boolean overlays) {
        TheoLog.debug(Log_Channel.CONTROL_MEDIA_DOWNLOAD, "" + question.getKatalogNr());
        // Makes the next onLayout refit the views to the new bitmap.
        is_fittedXY = false;
        hasMedia = true;
        // A reused view must not keep the previous question's picture.
        current_bm = null;

        this.question = question;
        // When media is ready the spinner is hidden and the bitmaps are loaded; otherwise the
        // spinner shows and current_bm stays null.
        if (ContentManager.isMediaReady(question)) {
            TheoLog.debug(Log_Channel.CONTROL_MEDIA_DOWNLOAD, "ready : question =" + question.getKatalogNr());
            findViewById(R.id.coach_media_progress).setVisibility(GONE);

            overlaysVisible = overlays;

            if (question.hasPicture()) {
                current_bm = ContentManager.getPicture(question.getPictureID());
            }
            // For a video the start still replaces any picture loaded just before.
            if (question.hasVideo()) {
                setVideo(ContentManager.getVideo(question.getVideoID()));
                start_bm=ContentManager.getStartPicture(question.getVideoID());
                stop_bm=ContentManager.getStopPicture(question.getVideoID());
                current_bm=start_bm;
            }
        } else {
            TheoLog.debug(Log_Channel.CONTROL_MEDIA_DOWNLOAD, "not ready : question =" + question.getKatalogNr());
            findViewById(R.id.coach_media_progress).setVisibility(VISIBLE);
            // Overlays stay off until media arrives, whatever the caller asked for.
            overlaysVisible = false;
        }

        // videoview invisible schalten falls kein Video vorliegt

        if (question.hasVideo()==true) {
            videoview.setVisibility(VISIBLE);
            videoview.bringToFront();
        } else {
            videoview.setVisibility(GONE);
        }


        // Keine Bilder in Medienansicht -> Fallbackbild anzeigen

        TheoLog.debug(Log_Channel.CONTROL_MEDIA_DOWNLOAD, "current_bm=" + current_bm);
        findViewById(R.id.media_resize).setVisibility(VISIBLE);
        // Without any bitmap the fallback is shown, gestures are disabled through hasMedia and the
        // resize button is hidden.
        if (current_bm == null) {
            TheoLog.debug(Log_Channel.CONTROL_MEDIA, "no media");
            current_bm = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.nomedia_fallback);
            hasMedia = false;
            findViewById(R.id.media_resize).setVisibility(GONE);
        }


        setImageBitmap();

    }

    /**
     * Swaps to the start or stop still, keeping the current bitmap when that still is missing; it
     * redraws only if the bitmap changed, e.g. calling with true twice redraws once.
     */
    public void update( boolean start) {
        TheoLog.debug(Log_Channel.CONTROL_MEDIA, "" + question);
        Bitmap current=current_bm;
        if (start) {
            current_bm=start_bm;
            if (current_bm==null) current_bm=current;
        } else {
            current_bm=stop_bm;
            if (current_bm==null) current_bm=current;
        }
        if (current_bm!=current) {
            setImageBitmap();
        }

    }

    /**
     * Prepares at once if the surface already exists; otherwise onSurfaceTextureAvailable prepares
     * when it appears.
     */
    private void setVideo(final File video) {
        TheoLog.debug(Log_Channel.CONTROL_MEDIA, "videoview.isAvailable() = " + videoview.isAvailable());
        this.video = video;
        if (videoview.isAvailable()) prepareVideo();
    }

    /**
     * Clears video_prepared, replaces any old player and starts async preparation; onPrepared
     * signals readiness. On an IOException the error is logged and video_prepared stays false.
     */
    private void prepareVideo() {
        TheoLog.debug(Log_Channel.CONTROL_MEDIA, "mp =" + mp);
        video_prepared = false;
        if (mp != null) {
            TheoLog.debug(Log_Channel.CONTROL_MEDIA, "We must release the old Player");
            mp.reset();
            mp.release();
        }
        mp = new MediaPlayer();
        TheoLog.debug(Log_Channel.CONTROL_MEDIA, "mp created ->" + mp);
        mp.setSurface(new Surface(videoview.getSurfaceTexture()));
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(video);
            mp.setDataSource(fis.getFD());
            mp.setOnErrorListener(this);
            mp.setOnPreparedListener(this);
            mp.setOnCompletionListener(this);
            mp.prepareAsync();
        } catch (IOException io) {
            TheoLog.exception(Log_Channel.CONTROL_MEDIA, io);
        } finally {
            // The stream is closed once setDataSource has returned with its descriptor.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    TheoLog.exception(Log_Channel.CONTROL_MEDIA, e);
                }
            }
        }
    }


    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        TheoLog.debug(Log_Channel.CONTROL_MEDIA_DOWNLOAD, "is_fittedXY =" + is_fittedXY);
        // Runs on the first layout after setMedia
        // set the images scale to fit the screen
        if (!is_fittedXY) {
            is_fittedXY = true;
            if (question != null) {
                TheoLog.debug(Log_Channel.CONTROL_MEDIA, "question = " + question.getPictureID());
                TheoLog.debug(Log_Channel.CONTROL_MEDIA, " imageview.getWidth() = " + imageview.getWidth());
                TheoLog.debug(Log_Channel.CONTROL_MEDIA, " origWidth = " + origWidth);
                TheoLog.debug(Log_Channel.CONTROL_MEDIA, " imageview.getHeight() = " + imageview.getHeight());
                TheoLog.debug(Log_Channel.CONTROL_MEDIA, " origHeight = " + origHeight);
            }

            // Target size is the view width with a height of 3/5 of it, shrunk to the screen
            // height. Example: width 1000 gives 600; with a 500 px screen it becomes 833.3 by 500.
            float width = imageview.getWidth();
            float height = imageview.getWidth() * 3 / 5;
            final int screenHeight = getResources().getDisplayMetrics().heightPixels;
            TheoLog.debug(Log_Channel.CONTROL_MEDIA, "screenHeight = " + screenHeight);
            if (height > screenHeight) {
                width *= (float) screenHeight / height;
                height = screenHeight;
            }
            TheoLog.debug(Log_Channel.CONTROL_MEDIA, "width = " + width);
            TheoLog.debug(Log_Channel.CONTROL_MEDIA, " height = " + height);
            TheoLog.debug(Log_Channel.CONTROL_MEDIA, " width = " + width);
            TheoLog.debug(Log_Channel.CONTROL_MEDIA, "height = " + height);
            // Image and video views get the same centred size so the shared user matrix moves both
            // alike; the spinner gets the same size.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) width, (int) height);
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            imageview.setLayoutParams(params);


            params = new RelativeLayout.LayoutParams((int) width, (int) height);
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            videoview.setLayoutParams(params);

            params = new RelativeLayout.LayoutParams((int) width, (int) height);
            findViewById(R.id.coach_media_progress).setLayoutParams(params);


            // Registered only here, so surface callbacks, and with them video preparation, start
            // after the first layout.
            videoview.setSurfaceTextureListener(this);


            // The smaller axis scale keeps the aspect ratio, and the rest is split evenly as
            // margins. Example: view 1000 by 600 with an 800 by 600 bitmap gives scales 1.25 and
            // 1.0, fit 1.0, translate_x 100, translate_y 0.
            float x_scale = width / origWidth;
            float y_scale = height / origHeight;
            float fitxy_scale = Math.min(x_scale, y_scale);
            TheoLog.debug(Log_Channel.CONTROL_MEDIA, "x_scale=" + x_scale);
            TheoLog.debug(Log_Channel.CONTROL_MEDIA, "y_scale=" + y_scale);
            TheoLog.debug(Log_Channel.CONTROL_MEDIA, "fitxy_scale=" + fitxy_scale);
            float translate_x = (width - origWidth * fitxy_scale) / 2;
            float translate_y = (height - origHeight * fitxy_scale) / 2;

            TheoLog.debug(Log_Channel.CONTROL_MEDIA, "translate_x = " + translate_x);
            TheoLog.debug(Log_Channel.CONTROL_MEDIA, "translate_y = " + translate_y);
            // Fresh matrices drop the zoom and pan of the previous media.
            matrix = new Matrix();
            matrix_fitXY = new Matrix();
            matrix_fitvideo = new Matrix();

            matrix_fitXY.postScale(fitxy_scale, fitxy_scale);
            matrix_fitXY.postTranslate(translate_x, translate_y);
            onMatrixChanged();
        }
    }

    /**
     * Clamps the move so the resulting offset stays within [-projectX, 0] on each axis. Example:
     * offset -100 and move +150 would give 50, so the move becomes +100 and ends at 0; unzoomed,
     * projectX is 0 and nothing moves.
     */
    private void translate(float x, float y) {
        float[] values_top = new float[9];
        matrix.getValues(values_top);
        float transx = values_top[Matrix.MTRANS_X];
        float transy = values_top[Matrix.MTRANS_Y];
        if (transx + x > 0) {
            x = -transx;
        } else if (transx + x < -projectX) {
            x = -(transx + projectX);
        }

        if (transy + y > 0) {
            y = -transy;
        } else if (transy + y < -projectY) {
            y = -(transy + projectY);
        }

        matrix.postTranslate(x, y);
    }

    /**
     * Toggles play and pause on a prepared player, tells root and flips the overlay. Without a
     * player it recreates one and asks onPrepared to start; the counter resets whenever a player
     * is found, and the fourth such call in a row also runs SYSTEM.reset. When not yet prepared it
     * only records the request.
     */
    public void startVideo() {
        TheoLog.debug(Log_Channel.CONTROL_MEDIA, "mp =" + mp);
        if (video_prepared) {
            if (mp != null) {
                TheoLog.debug(Log_Channel.CONTROL_MEDIA, "this =" + this);
                TheoLog.debug(Log_Channel.CONTROL_MEDIA, "video prepared on mp =" + mp);
                TheoLog.debug(Log_Channel.CONTROL_MEDIA, "mp.isPlaying() =" + mp.isPlaying());
                failedVideoStarts = 0;
                // Raises the video above the image so frames stay visible.
                videoview.bringToFront();
                if (mp.isPlaying()) {
                    mp.pause();
                    root.onMediaStart(false);
                    if (overlaysVisible) {
                        findViewById(R.id.media_start).setVisibility(VISIBLE);
                        findViewById(R.id.media_start).bringToFront();
                    }
                } else {
                    mp.start();
                    root.onMediaStart(true);
                    if (overlaysVisible) {
                        findViewById(R.id.media_start).setVisibility(GONE);
                    }
                }
            } else {
                if (failedVideoStarts > 2) {
                    TheoLog.error(Log_Channel.CONTROL_MEDIA, "kein Mediaplayer bei bereitem Video");
                    SYSTEM.reset(getContext());
                }
                failedVideoStarts++;
                TheoLog.warning(Log_Channel.CONTROL_MEDIA, "kein Mediaplayer bei bereitem Video");
                start_on_prepared = true;
                prepareVideo();
            }
        } else {
            start_on_prepared = true;
        }
    }

    /**
     * A player that already exists is pointed at the new surface; otherwise one is prepared, but
     * only when a video file is set.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        TheoLog.debug(Log_Channel.CONTROL_MEDIA, "mp =" + mp);
        TheoLog.debug(Log_Channel.CONTROL_MEDIA, "surface =" + surface);
        if (video != null) {
            if (mp != null) {
                mp.setSurface(new Surface(surface));
            } else {
                prepareVideo();
            }
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        TheoLog.debug(Log_Channel.CONTROL_MEDIA, "");
    }

    /**
     * Returning false tells TextureView not to release the SurfaceTexture itself.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        TheoLog.debug(Log_Channel.CONTROL_MEDIA, "mp =" + mp);
        return false;
    }

    /**
     * Moves the bar once per rendered frame; multiplying before dividing keeps integer precision,
     * e.g. 4500 of 9000 ms gives 500. The duration check avoids dividing by zero.
     */
    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        if (seekbar != null) {
            if (mp != null && mp.getDuration() > 0 && mp.isPlaying()) {
                int progress = mp.getCurrentPosition() * MAX_SEEKBAR / mp.getDuration();
                seekbar.setProgress(progress);
            }
        }
    }

    /**
     * Returning true marks the error handled, so MediaPlayer does not follow it with onCompletion.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        TheoLog.debug(Log_Channel.CONTROL_MEDIA, "what =" + what + " extra = " + extra);
        return true;
    }

    /**
     * The pending request is cleared before startVideo so it cannot be replayed by a later
     * prepare.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        TheoLog.debug(Log_Channel.CONTROL_MEDIA, "");
        video_prepared = true;
        if (start_on_prepared) {
            if (mediaPlayer != null) {
                start_on_prepared = false;
                startVideo();
                return;
            }
        }

    }

    /**
     * Shows the stop still and full bar before telling root.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        TheoLog.debug(Log_Channel.CONTROL_MEDIA, "video completion on mediaoverlay");
        TheoLog.debug(Log_Channel.CONTROL_MEDIA, "mp = " + mediaPlayer);

        if (mediaPlayer != null) {
            gotoStop();
        }
        root.onMediaCompletion(this);
    }

    /**
     * Takes effect only for Video questions, so setMedia must run first; otherwise the previous
     * bar stays. The bar is disabled, making it display-only with range 0 to 1000.
     */
    public void setVideoControl(ViewGroup media_videocontrol, boolean fade_videocontrol) {
        TheoLog.debug(Log_Channel.CONTROL_MEDIA_DOWNLOAD, "videocontrol = " + media_videocontrol);
        if (question.qType == TheoCore.QuestionType.Video && media_videocontrol != null) {
            videocontrol = media_videocontrol;
            videocontrol.setVisibility(VISIBLE);
            videocontrol.findViewById(R.id.videocontrol_start).setOnClickListener(this);
            videocontrol.findViewById(R.id.videocontrol_end).setOnClickListener(this);
            seekbar = (SeekBar) videocontrol.findViewById(R.id.videocontrol_progress);
            seekbar.setMax(MAX_SEEKBAR);
            seekbar.setEnabled(false);
            this.fade_videocontrol = fade_videocontrol;
        }

    }

    /**
     * The resize button reports to root as a double tap does.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.videocontrol_start:
                gotoStart();
                break;
            case R.id.videocontrol_end:
                gotoStop();
                break;
            case R.id.media_resize:
                if (root != null) root.onVideoDoubleClicked(getMediaControl());
                break;

        }
    }

    /**
     * preConcat applies the fit first and then the user zoom and pan. Example: bitmap point (0,0)
     * goes to (100,0) by the fit above, and zoom and pan then act on that.
     */
    private void onMatrixChanged() {
        if (imageview.getVisibility() == VISIBLE) {
            Matrix imagematrix = new Matrix(matrix);
            imagematrix.preConcat(matrix_fitXY);
            imageview.setImageMatrix(imagematrix);
            imageview.invalidate();
        }

        if (video !=null) {
            Matrix videomatrix = new Matrix(matrix);
            videomatrix.preConcat(matrix_fitvideo);
            videoview.setTransform(videomatrix);
            videoview.invalidate();
        }
    }


    /**
     * ZOOM is set by ScaleListener so ACTION_MOVE does not pan during a pinch.
     */
    enum TOUCHMODE {
        DRAG, ZOOM, NONE
    }

    /**
     * Erkennen von Systemspezifischen Gestures
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Returning true keeps the detector receiving the rest of the gesture so taps are
         * recognised.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            TheoLog.debug(Log_Channel.CONTROL_MEDIA, "");
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            TheoLog.debug(Log_Channel.CONTROL_MEDIA, "");
            if (root != null) root.onVideoDoubleClicked(getMediaControl());
            return true;
        }

        /**
         * Fires only when no second tap follows, so a double tap never also sends a single click.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            TheoLog.debug(Log_Channel.CONTROL_MEDIA, "");
            if (root != null) root.onVideoClicked(getMediaControl());
            return true;
        }

    }

    /**
     * Listener, der aufgerufenw ird sobald eine Zoomgeste erkannt wurde.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            touchmode = TOUCHMODE.ZOOM;
            return true;
        }

        /**
         * Reads the current scale from matrix, multiplies by the gesture factor and clamps to [1,
         * 5], adjusting the factor to match. Example: scale 4 and factor 1.5 give 6, clamped to 5
         * with factor 1.25. It then shifts by half the size gained so an unpanned view zooms about
         * its centre: 500 px from 1 to 2 gains 500 and shifts -250.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float mScaleFactor = detector.getScaleFactor();
            // current scale is taken from the transformation matrix
            float[] values = new float[9];
            matrix.getValues(values);
            saveScale = values[Matrix.MSCALE_X];
            float origScale = saveScale;
            saveScale *= mScaleFactor;
            if (saveScale > MAX_SCALE) {
                saveScale = MAX_SCALE;
                mScaleFactor = MAX_SCALE / origScale;
            } else if (saveScale < MIN_SCALE) {
                saveScale = MIN_SCALE;
                mScaleFactor = MIN_SCALE / origScale;
            }

            float origW = imageview.getWidth();
            float origH = imageview.getHeight();

            projectX = (saveScale * origW) - origW;
            projectY = (saveScale * origH) - origH;

            matrix.preScale(mScaleFactor, mScaleFactor);

            float deltaScaleX = origW * (saveScale / origScale - 1);
            float deltaScaleY = origH * (saveScale / origScale - 1);
            translate(-deltaScaleX / 2f, -deltaScaleY / 2f);
            return true;
        }
    }

    /**
     * Gives the inner listeners this view, since inside them this means the listener.
     */
    private CTRL_Media getMediaControl() {
        return this;
    }
}
