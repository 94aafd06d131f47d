/*
 * A ViewPager subclass that animates page changes in one of the TransitionEffect styles.
 * setTransitionEffect installs a page transformer for effects in mNewEffects and passes a scroll
 * duration factor from getDuration to the custom scroller. Effects outside that list get no
 * transformer; onPageScrolled draws them itself, tracking swipe direction in mState and passing
 * the two neighbouring views, looked up from mViews, to one of the animate methods. Callers must
 * register page views with setViewForPosition for that path to find them. resetAnimation restores
 * those views and clears the shared scratch state when the effect or adapter changes or a scroll
 * settles, and static helpers map stored preference strings to effects.
 */
package com.bravazo.sharedlibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Interpolator;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bravazo.sharedlibrary.animations.AccordionPageTransformer;
import com.bravazo.sharedlibrary.animations.AlphaPageTransformer;
import com.bravazo.sharedlibrary.animations.ClockSpinPageTransformer;
import com.bravazo.sharedlibrary.animations.CubePageTransformer;
import com.bravazo.sharedlibrary.animations.CubeZoomPageTransformer;
import com.bravazo.sharedlibrary.animations.DepthPageTransformer;
import com.bravazo.sharedlibrary.animations.DiagonalDownPageTransformer;
import com.bravazo.sharedlibrary.animations.DiagonalUpPageTransformer;
import com.bravazo.sharedlibrary.animations.DownPageTransformer;
import com.bravazo.sharedlibrary.animations.FadePageTransformer;
import com.bravazo.sharedlibrary.animations.FanTransformer;
import com.bravazo.sharedlibrary.animations.FlipHorizontalTransformer;
import com.bravazo.sharedlibrary.animations.FlipVerticalTransformer;
import com.bravazo.sharedlibrary.animations.HingePageTransformer;
import com.bravazo.sharedlibrary.animations.RotateDownPageTransformer;
import com.bravazo.sharedlibrary.animations.RotateUpPageTransformer;
import com.bravazo.sharedlibrary.animations.SlideTrayTransformer;
import com.bravazo.sharedlibrary.animations.StackPageTransformer;
import com.bravazo.sharedlibrary.animations.UpPageTransformer;
import com.bravazo.sharedlibrary.animations.ZoomFadePageTransformer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;

public class AnimatedViewPager extends ViewPager
{
    /**
     * Largest tilt in degrees used by animateRotate for RotateUp and RotateDown; a page leans this
     * far at offset 1.
     */
    private static final float ROT_MAX = 15.0f;
	/**
	 * Smallest scale of the incoming page in animateStack, reached at offset 0.
	 */
	private static final float SCALE_MAX = 0.5f;
    
	/**
	 * Effects a caller can choose; choosing Random lets randomizeTransition draw a new effect from
	 * mNewEffects on each call.
	 */
	public enum TransitionEffect {
		Random,
		Standard,
		StandardFade,
		Tablet,
		CubeIn,
		CubeOut,
		FlipVertical,
		FlipHorizontal,
		Stack,
		ZoomIn,
		ZoomOut,
		RotateUp,
		RotateDown,
		Accordion,
		None,
		Clock,
		Hinge,
		Pages,
		SlideTray,
		StackNew,
		DiagonalUp,
		DiagonalDown,
		SlideUp,
		SlideDown
	}

	/**
	 * Direction of the current swipe as inferred in onPageScrolled; the animate methods do nothing
	 * while IDLE.
	 */
	private static enum State {
		IDLE, GOING_LEFT, GOING_RIGHT
	}

    /**
     * Tablet is not in mNewEffects, so until setTransitionEffect is called scrolling is drawn by
     * animateTablet.
     */
    private TransitionEffect mEffect = TransitionEffect.Tablet;
    
	private State mState;
	/**
	 * Page that was current when the swipe started; a scroll position equal to it means the next
	 * page is coming in.
	 */
	private int oldPage;

	/**
	 * Scratch values written by the animate methods and zeroed by resetAnimation; each is
	 * recomputed before use, so nothing carries between frames.
	 */
	private float mRot;
	private float mTrans;
	private float mScale;

	/**
	 * Page views keyed by adapter position, filled only through setViewForPosition; a later call
	 * for the same position replaces the earlier view.
	 */
	private HashMap<Integer, View> mViews = new LinkedHashMap<>();

	/**
	 * Scratch objects for getOffsetXForRotation, replaced with fresh ones in resetAnimation.
	 */
	private Camera mCamera = new Camera();
	private float[] mTempFloat2 = new float[2];
	private android.graphics.Matrix mMatrix = new Matrix();

	/**
	 * The two pages on either side of the current scroll position, kept so resetAnimation can undo
	 * their transforms.
	 */
	private View mLeft;
	private View mRight;

	public static final double SCROLL_DURATION_NORMAL = 1.0d;
	/**
	 * Installed into ViewPager by postInitViewPager; stays null if that reflection throws.
	 */
	public ScrollerCustomDuration mScroller = null;
	/**
	 * One-shot flag: the next frame with zero offset while idle sets the direction to GOING_LEFT
	 * and clears the flag.
	 */
	public boolean mSlideshowOverride = false;
	public boolean mRandom = false;
	private static final float ZOOM_MAX = 0.5f;
	/**
	 * Effects drawn by a page transformer rather than by onPageScrolled, and the pool
	 * randomizeTransition draws from; repeated entries make those effects more likely.
	 */
	public List<TransitionEffect> mNewEffects = new ArrayList<>();


	/**
	 * ViewPager calls this on each scroll frame, with position as the left page of the visible
	 * pair and positionOffset running from 0 to 1 toward position + 1.
	 */
	@Override
	public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels)
	{
	    // Transformer effects need no drawing here, but the neighbour views are still recorded so
	    // their transforms can be undone once the scroll settles.
	    if (mNewEffects.contains(mEffect)) {
            mLeft = findViewFromPosition(position);
            mRight = findViewFromPosition(position + 1);
            float posOffset = isSmall(positionOffset) ? 0 : positionOffset;
            super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            if (posOffset == 0) {
                resetAnimation();
            }
            return;
        }
        // Direction is fixed at the first frame with a non-zero offset: with current item 3,
        // position 3 gives GOING_RIGHT and position 2 gives GOING_LEFT.
        if (mState == State.IDLE)
		{
			if (positionOffset > 0.0f)
			{
				int currentItem = getCurrentItem();
				oldPage = currentItem;
				mState = (position == oldPage) ? State.GOING_RIGHT : State.GOING_LEFT;
			} else if (mSlideshowOverride) {
				mState = State.GOING_LEFT;
				mSlideshowOverride = false;
			}
		}

		// A swipe can reverse mid-drag, so each frame corrects the state against the page where
		// the swipe started.
		boolean goingRight = position == oldPage;
		if (mState == State.GOING_RIGHT && !goingRight) {
			mState = State.GOING_LEFT;
		} else if (mState == State.GOING_LEFT && goingRight) {
			mState = State.GOING_RIGHT;
		}

		// Offsets below 0.0001 count as zero, so a frame at 0.00005 ends the animation as if the
		// page had landed.
		float effectOffset = isSmall(positionOffset) ? 0 : positionOffset;

		mLeft = findViewFromPosition(position);
		mRight = findViewFromPosition(position + 1);

		// An effect with no case here leaves the views untransformed apart from the reset below.
		switch (mEffect) {
			case Tablet:
				animateTablet(mLeft, mRight, effectOffset);
				break;
			case CubeIn:
				animateCube(mLeft, mRight, effectOffset, true);
				break;
			case CubeOut:
				animateCube(mLeft, mRight, effectOffset, false);
				break;
			case Accordion:
				animateAccordion(mLeft, mRight, effectOffset);
				break;
			case ZoomOut:
				animateZoom(mLeft, mRight, effectOffset, false);
				break;
			case ZoomIn:
				animateZoom(mLeft, mRight, effectOffset, true);
				break;
			case FlipHorizontal:
				animateFlipHorizontal(mLeft, mRight, effectOffset, positionOffsetPixels);
			case Stack:
				animateStack(mLeft, mRight, effectOffset, positionOffsetPixels);
				break;
			case FlipVertical:
				animateFlipVertical(mLeft, mRight, positionOffset, positionOffsetPixels);
				break;
			case RotateDown:
				animateRotate(mLeft, mRight, effectOffset, false);
				break;
			case RotateUp:
				animateRotate(mLeft, mRight, effectOffset, true);
				break;
		}

		// The base class call comes after the transforms are set, and the settled check follows
		// it.
		super.onPageScrolled(position, positionOffset, positionOffsetPixels);

		// Once the scroll settles, alpha and horizontal translation are restored, layers on all
		// children are dropped and the next swipe starts from IDLE.
		if (effectOffset == 0) {
			if (mLeft != null) {
				mLeft.setAlpha(1.0f);
				mLeft.setTranslationX(0.0f);
			}
			if (mRight != null) {
				mRight.setAlpha(1.0f);
				mRight.setTranslationX(0.0f);
			}
			disableHardwareLayer();
			mState = State.IDLE;
		}		
	}

	/**
	 * Treats offsets within 0.0001 of zero as zero, absorbing float noise at the end of a scroll.
	 */
	private boolean isSmall(float positionOffset) {
		return Math.abs(positionOffset) < .0001;
	}

	/**
	 * Registers the view that onPageScrolled animates for a position; an unregistered position
	 * comes back null and that side is skipped.
	 */
	public void setViewForPosition(View view, int position) {
		mViews.put(position, view);
	}

	public View findViewFromPosition(int position) {
		return mViews.get(position);
	}

	public AnimatedViewPager(final Context context) {
		this(context, null);
	}

	public AnimatedViewPager(final Context context,
			final AttributeSet attrs) {
		super(context, attrs);

		// Child clipping is turned off so rotated or scaled pages can draw outside their own
		// bounds.
		setClipChildren(false);

		// The scroller swap runs before any effect is set, because setTransitionEffect passes the
		// duration factor to mScroller.
		postInitViewPager();
        
        mNewEffects.add(TransitionEffect.None);
        mNewEffects.add(TransitionEffect.Standard);
        mNewEffects.add(TransitionEffect.StandardFade);
        mNewEffects.add(TransitionEffect.Clock);
        mNewEffects.add(TransitionEffect.CubeOut);
        mNewEffects.add(TransitionEffect.CubeIn);
        mNewEffects.add(TransitionEffect.FlipHorizontal);
        mNewEffects.add(TransitionEffect.FlipVertical);
        mNewEffects.add(TransitionEffect.Hinge);
        mNewEffects.add(TransitionEffect.Pages);
        mNewEffects.add(TransitionEffect.ZoomIn);
        mNewEffects.add(TransitionEffect.Accordion);
        mNewEffects.add(TransitionEffect.SlideTray);
        mNewEffects.add(TransitionEffect.Stack);
        mNewEffects.add(TransitionEffect.StackNew);
        mNewEffects.add(TransitionEffect.RotateDown);
        mNewEffects.add(TransitionEffect.RotateUp);
        mNewEffects.add(TransitionEffect.DiagonalDown);
        mNewEffects.add(TransitionEffect.DiagonalUp);
        mNewEffects.add(TransitionEffect.SlideUp);
        mNewEffects.add(TransitionEffect.SlideDown);
        
        // Repeated entries weight the random choice
        mNewEffects.add(TransitionEffect.Standard);
        mNewEffects.add(TransitionEffect.StandardFade);
        mNewEffects.add(TransitionEffect.Standard);
        mNewEffects.add(TransitionEffect.StandardFade);
        mNewEffects.add(TransitionEffect.SlideTray);
        mNewEffects.add(TransitionEffect.SlideTray);
        mNewEffects.add(TransitionEffect.SlideUp);
        mNewEffects.add(TransitionEffect.SlideDown);
        mNewEffects.add(TransitionEffect.SlideUp);
        mNewEffects.add(TransitionEffect.SlideDown);

	    // The default focus highlight setting exists only from Android O, hence the version check.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setDefaultFocusHighlightEnabled(false);
        }

	}

	/**
	 * Maps a stored preference string to an effect; "flow2" gives Tablet and "squish" gives
	 * Accordion. Null or an unknown string gives Standard, since each equals call is made on the
	 * literal.
	 */
	public static TransitionEffect getTransitionEffectFromPreferenceValue(String key) {
		if ("normal".equals(key))
			return TransitionEffect.Standard;
		else if ("normalfade".equals(key))
			return TransitionEffect.StandardFade;
		else if ("randomize".equals(key))
			return TransitionEffect.Random;
		else if ("none".equals(key))
			return TransitionEffect.None;
		else if ("cube".equals(key))
			return TransitionEffect.CubeOut;
		else if ("cubeinverted".equals(key))
			return TransitionEffect.CubeIn;
		else if ("fliphorizontal".equals(key))
			return TransitionEffect.FlipHorizontal;
		else if ("flipvertical".equals(key))
			return TransitionEffect.FlipVertical;
		else if ("flow1".equals(key))
			return TransitionEffect.ZoomIn;
		else if ("flow2".equals(key))
			return TransitionEffect.Tablet;
		else if ("squish".equals(key))
			return TransitionEffect.Accordion;
		else if ("stack".equals(key))
			return TransitionEffect.Stack;
		else if ("wheelbottom".equals(key))
			return TransitionEffect.RotateUp;
		else if ("wheeltop".equals(key))
			return TransitionEffect.RotateDown;
		else if ("hinge".equals(key))
			return TransitionEffect.Hinge;
		else if ("clock".equals(key))
			return TransitionEffect.Clock;
		else if ("pages".equals(key))
			return TransitionEffect.Pages;
		else if ("slidetray".equals(key))
			return TransitionEffect.SlideTray;
		else if ("stacknew".equals(key))
			return TransitionEffect.StackNew;
        else if ("diagonalup".equals(key))
            return TransitionEffect.DiagonalUp;
        else if ("diagonaldown".equals(key))
            return TransitionEffect.DiagonalDown;
        else if ("slideup".equals(key))
            return TransitionEffect.SlideUp;
        else if ("slidedown".equals(key))
            return TransitionEffect.SlideDown;
		else
			return TransitionEffect.Standard;
	}
    
    /**
     * Reads the slideshow setting. The default "0" defers to the swipe setting, and "kenburns",
     * "zoomin" and "zoomout" all map to StandardFade.
     */
    public static TransitionEffect getSlideshowTransition(Context context, boolean isSD) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String animation = pref.getString("slideshowAnimation", "0");
        if (animation.equals("0")) {
        	return getSwipeTransition(context, isSD);
        }
        if (animation.equals("kenburns") || animation.equals("zoomin") || animation.equals("zoomout"))
            return getTransitionEffectFromPreferenceValue("normalfade");
        TransitionEffect ret = getTransitionEffectFromPreferenceValue(animation);
        return ret;
    }
    
    /**
     * The default swipe value depends on isSD: "normalfade" when true, "normal" otherwise.
     */
    public static TransitionEffect getSwipeTransition(Context context, boolean isSD) {
        String swipeAnimation = PreferenceManager.getDefaultSharedPreferences(context).getString("swipeAnimation",
                isSD ? "normalfade" : "normal");
        return getTransitionEffectFromPreferenceValue(swipeAnimation);
    }
    
    /**
     * Scroll duration factor for each effect, passed to mScroller by setTransitionEffect; None
     * gives 0 and any effect not listed gives 4.
     */
    public static double getDuration(TransitionEffect effect)
    {
        switch (effect) {
            case CubeIn:
            case CubeOut:
                return 8.0d;
            case FlipHorizontal:
            case FlipVertical:
                return 6.0d;
            case RotateUp:
            case RotateDown:
                return 8.0d;
            case Accordion:
                return 12.0d;
            case None:
                return 0;
            case Hinge:
                return 6.0d;
            case Pages:
            case SlideTray:
                return 8.0d;
            case SlideUp:
            case SlideDown:
                return 6.0d;
            default:
                return 4.0d;
        }
    }
    
    /**
     * Reads the display density and passes it with the factor to mScroller, so postInitViewPager
     * must already have installed the scroller.
     */
    public void setScrollDurationFactor(Context context, double scrollFactor) {
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		mScroller.setScrollDurationFactor(
				metrics.densityDpi,
				scrollFactor);
	}
    
	/**
	 * Uses reflection to replace ViewPager's private scroller with a ScrollerCustomDuration built
	 * from ViewPager's own static interpolator, giving setScrollDurationFactor a scroller to
	 * configure. Any exception is swallowed and the stock scroller stays in place.
	 */
	private void postInitViewPager() {
		try {
			Field scroller = ViewPager.class.getDeclaredField("mScroller");
			scroller.setAccessible(true);
			Field interpolator = ViewPager.class
					.getDeclaredField("sInterpolator");
			interpolator.setAccessible(true);

			mScroller = new ScrollerCustomDuration(getContext(),
					(Interpolator) interpolator.get(null));
			scroller.set(this, mScroller);
		} catch (Exception e) {
		}
	}
    
    /**
     * Draws only after Random was chosen. A draw equal to the previous effect or to None is
     * retried at most twice, so either can still result. Standard fills 3 of the 31 entries, so
     * one draw picks it with chance 3/31.
     */
    public void randomizeTransition() {
		if (mRandom) {
			TransitionEffect old = mEffect;
			Random random = new Random();
			mEffect = mNewEffects.get(random.nextInt(mNewEffects.size()));
			if (old == mEffect || mEffect == TransitionEffect.None) {
				mEffect = mNewEffects.get(random.nextInt(mNewEffects.size()));
			}
			if (old == mEffect || mEffect == TransitionEffect.None) {
				mEffect = mNewEffects.get(random.nextInt(mNewEffects.size()));
			}
			setTransitionEffect(mEffect);
		}
	}
    
    /**
     * Sets the effect, undoes any hand-drawn transforms, sets the scroll duration factor, then
     * installs the matching page transformer.
     */
    public void setTransitionEffect(final TransitionEffect effect)
	{
		mEffect = effect;
Log.d("Animation", "Animation set to " + mEffect.name());
		// Random only switches randomization on; mEffect stays Random until randomizeTransition
		// replaces it.
		if (mEffect == TransitionEffect.Random) {
		    mRandom = true;
		}
		resetAnimation();
        setScrollDurationFactor(getContext(), getDuration(mEffect));
		
		switch (mEffect) {
			case StandardFade:
			case None:
				setPageTransformer(true, new FadePageTransformer());
				break;
			case Standard:
				setPageTransformer(true, new AlphaPageTransformer());
				break;
			case CubeIn:
				setPageTransformer(true, new CubeZoomPageTransformer());
				break;
			case CubeOut:
				setPageTransformer(true, new CubePageTransformer());
				break;
			case Stack:
				setPageTransformer(true, new DepthPageTransformer());
				break;
			case FlipHorizontal:
				setPageTransformer(true, new FlipHorizontalTransformer());
				break;
			case FlipVertical:
				setPageTransformer(true, new FlipVerticalTransformer());
				break;
			case Accordion:
				setPageTransformer(true, new AccordionPageTransformer());
				break;
            case ZoomIn:
                setPageTransformer(true, new ZoomFadePageTransformer());
                break;
            case RotateDown:
                setPageTransformer(true, new RotateDownPageTransformer());
                break;
            case RotateUp:
                setPageTransformer(true, new RotateUpPageTransformer());
                break;
            case Clock:
                setPageTransformer(true, new ClockSpinPageTransformer());
                break;
            case Hinge:
                setPageTransformer(true, new HingePageTransformer());
                break;
            case Pages:
                setPageTransformer(true, new FanTransformer());
                break;
            case SlideTray:
                setPageTransformer(true, new SlideTrayTransformer());
                break;
            case StackNew:
                setPageTransformer(true, new StackPageTransformer());
                break;
            case DiagonalUp:
                setPageTransformer(true, new DiagonalUpPageTransformer());
                break;
            case DiagonalDown:
                setPageTransformer(true, new DiagonalDownPageTransformer());
                break;
            case SlideUp:
                setPageTransformer(true, new UpPageTransformer());
                break;
            case SlideDown:
                setPageTransformer(true, new DownPageTransformer());
                break;
            default:
				break;

		}
		// Effects outside mNewEffects, such as Tablet, ZoomOut and Random, get no transformer, so
		// onPageScrolled's own drawing is their only animation.
		if (!mNewEffects.contains(mEffect)) {
Log.d("Animation", "Animation clearing page transformer");
            setPageTransformer(true, null);
		}
	}
    
	/**
	 * Tilts both pages about their vertical centre line by 30 degrees per unit of offset and
	 * shifts them by the projected edge movement; at offset 0.5 the left page turns 15 degrees and
	 * the right -15.
	 */
	protected void animateTablet(final View left, final View right, final float positionOffset) {
		if (mState == State.IDLE)
			return;

		if (left != null) {
			manageLayer(left, true);
			mTrans = getOffsetXForRotation(mRot = (30.0f * positionOffset), left.getMeasuredWidth(), left.getMeasuredHeight());
			left.setPivotX(left.getMeasuredWidth() / 2);
			left.setPivotY(left.getMeasuredHeight() / 2);
			left.setTranslationX(mTrans);
			left.setRotationY(mRot);
		}

		if (right != null) {
			manageLayer(right, true);
			mTrans = getOffsetXForRotation(mRot = (30.0f * (positionOffset - 1)), right.getMeasuredWidth(), right.getMeasuredHeight());
			right.setPivotX(right.getMeasuredWidth() * 0.5f);
			right.setPivotY(right.getMeasuredHeight() * 0.5f);
			right.setTranslationX(mTrans);
			right.setRotationY(mRot);

		}
	}

	/**
	 * Hinges the pages on their shared edge, the left page on its right side and the right page on
	 * its left. For CubeOut at offset 0.25 the left page turns -22.5 degrees and the right 67.5.
	 */
	private void animateCube(final View left, final View right, final float positionOffset, final boolean in) {
		if (mState == State.IDLE)
			return;

		if (left != null) {
			manageLayer(left, true);

			mRot = (in ? 90.0f : -90.0f) * positionOffset;
			left.setPivotX(left.getMeasuredWidth());
			left.setPivotY(left.getMeasuredHeight() * 0.5f);
			left.setRotationY(mRot);

		}

		if (right != null) {
			manageLayer(right, true);
			mRot = (in ? -90.0f : 90.0f) * (1.0f - positionOffset);
			right.setPivotX(0);
			right.setPivotY(right.getMeasuredHeight() * 0.5f);
			right.setRotationY(mRot);
		}
	}

	/**
	 * Squeezes the pages horizontally toward their shared edge: the left page scales to 1 - offset
	 * and the right to offset, so at 0.3 they are 0.7 and 0.3 wide.
	 */
	private void animateAccordion(final View left, final View right, final float positionOffset) {
		if (mState == State.IDLE)
			return;

		if (left != null) {
			manageLayer(left, true);
			left.setPivotX(left.getMeasuredWidth());
			left.setPivotY(0);
			left.setScaleX(1 - positionOffset);
		}

		if (right != null) {
			manageLayer(right, true);
			right.setPivotX(0);
			right.setPivotY(0);
			right.setScaleX(positionOffset);
		}
	}

	/**
	 * Scales both pages about their centres. Zooming in, at offset 0 the left page is at 1.0 and
	 * the right at 0.5, meeting at 0.75 at offset 0.5; zooming out starts at 1.0 and 1.5 and meets
	 * at 1.25.
	 */
	private void animateZoom(final View left, final View right, final float positionOffset, final boolean in)
	{
		if (mState == State.IDLE)
			return;

		if (left != null) {
			manageLayer(left, true);

			mScale = (in) ?
				ZOOM_MAX + ((1 - positionOffset) * ZOOM_MAX) :
				1 + ZOOM_MAX - ((1 - positionOffset) * ZOOM_MAX);

			left.setPivotX(left.getMeasuredWidth() * 0.5f);
			left.setPivotY(left.getMeasuredHeight() * 0.5f);
			left.setScaleX(mScale);
			left.setScaleY(mScale);
		}

		if (right != null) {
			manageLayer(right, true);

			mScale = (in) ?
				ZOOM_MAX + (positionOffset * ZOOM_MAX) :
				1 + ZOOM_MAX - (positionOffset * ZOOM_MAX);
			
			right.setPivotX(right.getMeasuredWidth() * 0.5f);
			right.setPivotY(right.getMeasuredHeight() * 0.5f);
			right.setScaleX(mScale);
			right.setScaleY(mScale);
		}
	}

	/**
	 * Swings both pages about a pivot on their top edge (up) or bottom edge (down) by up to
	 * ROT_MAX degrees and shifts them vertically by H minus H cos of the angle, where H is the
	 * pager's height. Going up at offset 0.5, the left page turns 7.5 degrees, the right -7.5, and
	 * both move up by H(1 - cos 7.5°).
	 */
	private void animateRotate(final View left, final View right, final float positionOffset, final boolean up)
	{
		if (mState == State.IDLE)
			return;

		if (left != null) {
			manageLayer(left, true);

			mRot = +(up ? 1 : -1) * (ROT_MAX * positionOffset);
			mTrans = (float) (+(up ? -1 : 1) * (getMeasuredHeight()-(getMeasuredHeight()*Math.cos((mRot * Math.PI / 180)))));

			left.setPivotX(left.getMeasuredWidth() * 0.5f);
			left.setPivotY(up ? 0f : left.getMeasuredHeight());
			left.setTranslationY(mTrans);
			left.setRotation(mRot);
		}

		if (right != null) {
			manageLayer(right, true);

			mRot = +(up ? 1 : -1) * (-ROT_MAX + (ROT_MAX * positionOffset));
			mTrans = (float) (+(up ? -1 : 1) * (getMeasuredHeight()-(getMeasuredHeight()*Math.cos((mRot * Math.PI / 180)))));

			right.setPivotX(right.getMeasuredWidth() * 0.5f);
			right.setPivotY(up ? 0f : right.getMeasuredHeight());
			right.setTranslationY(mTrans);
			right.setRotation(mRot);
		}
	}

	/**
	 * Turns the left page from 0 to -180 degrees about its vertical axis and the right page from
	 * 180 to 0, hiding either page once it passes 90 degrees so its back never shows. At offset
	 * 0.6 the left page is at -108 and hidden, while the right is at 72 and visible.
	 */
	private void animateFlipHorizontal(final View left, final View right, final float positionOffset, int positionOffsetPixels) {
		if (mState == State.IDLE)
			return;

		if (left != null) {
			manageLayer(left, true);

			mRot = -180 * positionOffset;
			if (Math.abs(mRot) > 90) {
				left.setVisibility(View.INVISIBLE);
			} else {
				if (left.getVisibility() == View.INVISIBLE)
					left.setVisibility(View.VISIBLE);
				// Shifting by minus the scroll pixels keeps the left page over the pager while it
				// turns.
				mTrans = -positionOffsetPixels;

				left.setPivotX(left.getMeasuredWidth() * 0.5f);
				left.setPivotY(left.getMeasuredHeight() * 0.5f);
				left.setTranslationX(mTrans);
				left.setRotationY(mRot);
			}
		}

		if (right != null) {
			manageLayer(right, true);

			mRot = 180 * (1-positionOffset);
			if (Math.abs(mRot) > 90) {
				right.setVisibility(View.INVISIBLE);
			} else {
				if (right.getVisibility() == View.INVISIBLE)
					right.setVisibility(View.VISIBLE);
				mTrans = getWidth()-getPageMargin() + positionOffsetPixels;
	
				right.setPivotX(right.getMeasuredWidth() * 0.5f);
				right.setPivotY(right.getMeasuredHeight() * 0.5f);
				right.setTranslationX(mTrans);
				right.setRotationY(mRot);
			}
		}
	}

	/**
	 * Follows the same 90-degree visibility rule as the horizontal flip, but rotates about the
	 * horizontal axis.
	 */
	private void animateFlipVertical(final View left, final View right, final float positionOffset, int positionOffsetPixels) {
		if (mState == State.IDLE)
			return;

		if (left != null) {
			manageLayer(left, true);

			mRot = positionOffset * -180;
			if (Math.abs(mRot) > 90) {
				left.setVisibility(View.INVISIBLE);
			} else {
				if (left.getVisibility() == View.INVISIBLE)
					left.setVisibility(View.VISIBLE);
				mTrans = positionOffsetPixels;
	
				left.setPivotX(left.getMeasuredWidth() * 0.5f);
				left.setPivotY(left.getMeasuredHeight() * 0.5f);
				left.setTranslationX(mTrans);
				left.setRotationX(mRot);
			}
		}

		if (right != null) {
			manageLayer(right, true);

			mRot = 180 * (1-positionOffset);
			if (Math.abs(mRot) > 90) {
				right.setVisibility(View.INVISIBLE);
			} else {
				if (right.getVisibility() == View.INVISIBLE)
					right.setVisibility(View.VISIBLE);
				mTrans = -getWidth()-getPageMargin() + positionOffsetPixels;
	
				right.setPivotX(right.getMeasuredWidth() * 0.5f);
				right.setPivotY(right.getMeasuredHeight() * 0.5f);
				right.setTranslationX(mTrans);
				right.setRotationX(mRot);
			}
		}
	}

	/**
	 * Scales the incoming right page from SCALE_MAX up to 1 and shifts it by -width - margin +
	 * scroll pixels, then brings the left page to the front over it; at offset 0.5 the scale is
	 * 0.75.
	 */
	protected void animateStack(View left, View right, float positionOffset, int positionOffsetPixels) {
		if (mState == State.IDLE)
			return;

		if (right != null) {
			manageLayer(right, true);

			float scaleFactor = SCALE_MAX + (positionOffset * (1.0f - SCALE_MAX));
			mScale = scaleFactor;
			mTrans = -getWidth()-getPageMargin() + positionOffsetPixels;
			right.setScaleX(mScale);
			right.setScaleY(mScale);
			right.setTranslationX(mTrans);
		}

		if (left != null) left.bringToFront();
	}

	@Override
	public void setAdapter(final PagerAdapter adapter) {
		// Reset runs before the adapter changes, so the old pages lose their transforms and the
		// new data starts from IDLE.
		resetAnimation();
		super.setAdapter(adapter);
	}

	/**
	 * Restores the last pair of pages, returns to IDLE and clears every scratch value, including
	 * new Camera and Matrix objects, so the next animation starts from nothing.
	 */
	protected void resetAnimation() {
		resetView(mLeft);
		resetView(mRight);
		
		mState = State.IDLE;
		mCamera = new Camera();
		mMatrix = new Matrix();
		mTempFloat2 = new float[2];

		mLeft = null;
		mRight = null;

		mRot = 0;
		mTrans = 0;
		mScale = 0;
	}
		
	/**
	 * Returns a view to identity: no rotation, unit scale, no translation, full alpha, visible,
	 * pivot at the top-left corner and the pager's camera distance.
	 */
	public void resetView(View v) {
		if (v == null) {
			return;
		}
		v.setRotation(0.0f);
		v.setRotationX(0.0f);
		v.setRotationY(0.0f);
		v.setPivotX(0);
		v.setPivotY(0);
		v.setScaleX(1.0f);
		v.setScaleY(1.0f);
		v.setTranslationX(0);
		v.setTranslationY(0);
		v.setCameraDistance(getCameraDistance());
		v.setAlpha(1.0f);
		v.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Switches a view to a hardware or plain layer, skipping the call when the view already has
	 * that type.
	 */
	private void manageLayer(final View v, final boolean enableHardware) {
		final int layerType = enableHardware ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_NONE;
		if (layerType != v.getLayerType()) {
			v.setLayerType(layerType, null);
		}
	}

	/**
	 * Drops layers on every child, not only on the two tracked pages.
	 */
	private void disableHardwareLayer() {
		View v;
		for (int i = 0; i < getChildCount(); i++) {
			v = getChildAt(i);
			if (v.getLayerType() != View.LAYER_TYPE_NONE) {
				v.setLayerType(View.LAYER_TYPE_NONE, null);
			}
		}
	}

	/**
	 * Projects a Y-axis rotation through a Camera centred on the view and returns how far the
	 * corner at (width, height) moved horizontally, signed like degrees. At 0 degrees the corner
	 * stays at width and the result is 0.
	 */
	protected float getOffsetXForRotation(final float degrees, final int width, final int height)
	{
		mMatrix.reset();
		mCamera.save();
		mCamera.rotateY(Math.abs(degrees));
		mCamera.getMatrix(mMatrix);
		mCamera.restore();

		// The pre- and post-translations move the rotation centre to the middle of the view.
		mMatrix.preTranslate(-width * 0.5f, -height * 0.5f);
		mMatrix.postTranslate(width * 0.5f, height * 0.5f);
		mTempFloat2[0] = width;
		mTempFloat2[1] = height;
		mMatrix.mapPoints(mTempFloat2);
		return (width - mTempFloat2[0]) * (degrees > 0 ? 1.0f : -1.0f);
	}
}
