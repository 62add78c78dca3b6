/*
 * Keeps a stack of fragments in one content frame, together with a deque of earlier action bar
 * titles, for whichever subclass activity was created last. The static methods `addFragment`,
 * `replaceFragment`, `swapFragment` and `popFragments` act on the single `instance` stored by
 * `onCreate` and lock on it. Each committed transaction is mirrored by hand in `fragmentStack`, so
 * `getCurrentFragment` is the last element pushed. `addFragment`, `replaceFragment` and
 * `swapFragment` set `transitioning`, which blocks those three until `refreshFocus`'s delayed
 * runnable clears it. `onCreate` must have run before any static method is called.
 */
package br.newm.afvconsorcio.app;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import app.client.FadeHost;

import br.newm.afvconsorcio.R;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;

public class NavigationActivity extends BaseActivity
{
    /**
     * Set in `onCreate`. Every static method dereferences it and uses it as its lock, so a call
     * made before `onCreate` throws a NullPointerException.
     */
    private static NavigationActivity instance;
    public  boolean         locked;

    /**
     * Bottom entry first, so the top fragment is the last element. It is updated by hand next to
     * each transaction, not read back from the FragmentManager.
     */
    private ArrayList<Fragment> fragmentStack       = new ArrayList<>();
    /**
     * `addFragment` pushes the title shown before the new fragment, and `popFragments` pops one
     * title per removed fragment. Example: with stack [A,B,C] and pushed titles "A","B",
     * `popFragments(2)` pops "B" and then "A", and sets "A".
     */
    private Deque<String>       titleStack          = new ArrayDeque<>();
    /**
     * True from the start of an add, replace or swap until `refreshFocus`'s runnable ends 300 ms
     * later. In that window, further add, replace and swap calls do nothing.
     */
    private boolean             transitioning       = false;

    /**
     * Decides the slide animations for add and pop only. Replace and `setFragmentVisible` always
     * fade, and swap fades when its own flag asks for it.
     */
    private static boolean animationsEnabled = true;

    protected static String TAG = "AFVNavigationController";

    public static NavigationActivity getInstance() { return instance; }
    /**
     * Returns null unless at least two fragments are stacked.
     */
    public static Fragment getPreviousFragment() {
        return instance.fragmentStack.size() > 1 ? instance.fragmentStack.get(instance.fragmentStack.size()-2) : null;
    }
    public static Fragment getCurrentFragment() {
        return instance.fragmentStack.size() > 0 ? instance.fragmentStack.get(instance.fragmentStack.size()-1) : null;
    }


    /**
     * Called after every stack change. It updates the Home up indicator for a stack deeper than
     * one, then hides the keyboard at once.
     */
    private void refreshFocus() {
        if(this instanceof HomeActivity)
            ((HomeActivity)this).setUpIndicatorMode(fragmentStack.size() > 1);
        hideKeyboard();
        // Fragment commits run asynchronously, so the focus check is posted 300 ms later on the
        // calling thread's looper. Only that runnable clears `transitioning`.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Fragment fragment = getCurrentFragment();
                // Because `&&` binds tighter than `||`, this reads as: no fragment, or a
                // `FadeHost` whose fade is disabled.
                if(fragment==null || fragment instanceof FadeHost && !((FadeHost)fragment).isFadeEnabled() )
                    hideKeyboard();
                else {
	                View rootView = getCurrentFragment().getView();
					if(rootView != null) {
						View viewFocado = rootView.findFocus();
						if(viewFocado != null && viewFocado instanceof  EditText) {
							final EditText editText = (EditText) viewFocado;
							// The keyboard is forced open only for an enabled `EditText` that
							// already holds focus inside the top fragment's view.
							if(editText.isEnabled()) {
								InputMethodManager keyboard =
										(InputMethodManager) AFVApplication.getContext().
												getSystemService(INPUT_METHOD_SERVICE);
								keyboard.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
							}
						}
					}
                }
                transitioning = false;
            }
        }, 300);
    }

    public static boolean popFragment() {
        return popFragments(1);
    }

    /**
     * Removes `count` fragments from the top. It needs strictly more than `count` fragments, so
     * one always remains; a zero or negative count, or a stack that is too small, returns false.
     * Example: with [A,B,C] and `count` 2, B is removed without animation, then C with a slide,
     * and A is shown.
     */
    public static boolean popFragments(int count) {
        synchronized (instance) {
            if (count > 0 && instance.fragmentStack.size() > count) {
                Fragment result;
                // The first pop belongs to the top fragment. Further pops in the loop overwrite
                // it, so the title restored is the one saved when the lowest removed fragment was
                // added.
                String oldTitle = instance.titleStack.pop();
                FragmentManager fragmentManager = instance.getFragmentManager();
                // Captured before any removal so the fragment that ends up on top can be told
                // which fragment had been on top.
                Fragment previousCurrentFragment = getCurrentFragment();
                if (count > 1) {
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    // Runs `count` - 1 times, and each pass removes the fragment just below the
                    // top.
                    while (count-- > 1) {
                        result = getPreviousFragment();
                        transaction.remove(result);
                        instance.fragmentStack.remove(result);
                        oldTitle = instance.titleStack.pop();
                    }
                    transaction.commit();
                }
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                if (animationsEnabled)
                    transaction.setCustomAnimations(R.animator.slide_in, R.animator.slide_out);
                Fragment currentFragment = getCurrentFragment();
                transaction.remove(currentFragment);
                transaction.commit();
                instance.fragmentStack.remove(currentFragment);
                // Shows the new top, which `addFragment` hid when it was covered.
                setFragmentVisible(true);
                result = getCurrentFragment();

                instance.refreshFocus();
                instance.getActionBar().setTitle(oldTitle);
                // Only a new top that implements `BackHandler` is told about the pop.
                if (result instanceof BackHandler)
                    ((BackHandler) result).onFragmentPopped(previousCurrentFragment);
                return true;
            } else
                return false;
        }
    }

    /**
     * Returns its argument whether or not it was pushed. With an empty stack it delegates to
     * `replaceFragment`, which can run here because `synchronized` is reentrant. It does nothing
     * while `transitioning` is set or when the top's tag equals the new fragment's class simple
     * name.
     */
    public static Fragment addFragment(Fragment fragment) {
        synchronized (instance) {
            if(!instance.transitioning) {
                String tag = fragment.getClass().getSimpleName();
                Fragment currentFragment = getCurrentFragment();
                if (currentFragment == null)
                    replaceFragment(fragment);
                else if (!currentFragment.getTag().equals(tag)) {
                    instance.transitioning = true;
                    // Saves the title still on screen so a later pop can restore it.
                    instance.titleStack.push(instance.getActionBar().getTitle().toString());

                    FragmentTransaction transaction = instance.getFragmentManager().beginTransaction();
                    if (animationsEnabled)
                        transaction.setCustomAnimations(R.animator.slide_in, R.animator.slide_out);
                    transaction.add(R.id.content_frame, fragment, tag);
                    transaction.addToBackStack(null);
                    // Runs before `fragmentStack.add`, so it hides the old top rather than the new
                    // fragment.
                    setFragmentVisible(false);

                    transaction.commit();
                    instance.fragmentStack.add(fragment);

                    instance.refreshFocus();
                }
            }
            return fragment;
        }
    }

    public static Fragment addFragmentWithArgs(Fragment fragment, Bundle args) {
        fragment.setArguments(args);
        return addFragment(fragment);
    }

    /**
     * Empties both the FragmentManager back stack and `fragmentStack`, leaving `fragment` as the
     * only entry. It returns null while transitioning, when the fragment is already visible, or
     * when anything throws.
     */
    public static Fragment replaceFragment(Fragment fragment) {
        try {
            synchronized (instance) {
                if (!instance.transitioning && !fragment.isVisible()) {
                    instance.transitioning = true;

                    FragmentManager fragmentManager = instance.getFragmentManager();
                    // A null name with `POP_BACK_STACK_INCLUSIVE` pops every back stack entry.
                    fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    instance.fragmentStack.clear();

                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    String tag = fragment.getClass().getSimpleName();
                    transaction.setCustomAnimations(R.animator.fade_out, R.animator.fade_in);
                    transaction.replace(R.id.content_frame, fragment, tag);
                    transaction.addToBackStack(null);

                    transaction.commit();
                    instance.fragmentStack.add(fragment);

                    instance.refreshFocus();
                    return fragment;
                } else
                    return null;
            }
        } catch (Exception e) {
            // A failed commit never reaches refreshFocus, which would clear the flag.
            if (instance != null) instance.transitioning = false;
            Log.e(TAG, "setFragment c/ activity destruída", e);
            // The error is also logged to Crashlytics with its stack trace, then the caller gets
            // null.
            FirebaseCrashlytics.getInstance().log(e.getMessage());
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }
    }

    public static Fragment replaceFragmentWithArgs(Fragment fragment, Bundle args) {
        // Arguments are set only on a fragment that is not on screen. A visible fragment returns
        // null without being touched.
        if(!fragment.isVisible()) {
            fragment.setArguments(args);
            return replaceFragment(fragment);
        }
        return null;
    }

    /**
     * Replaces the top fragment in place, so the stack depth and `titleStack` stay the same. It
     * returns null while transitioning or when the fragment is already visible.
     */
    public static Fragment swapFragment(Fragment fragment, boolean animated) {
        synchronized (instance) {
            if (!instance.transitioning && !fragment.isVisible()) {
                instance.transitioning = true;

                FragmentTransaction transaction = instance.getFragmentManager().beginTransaction();
                Fragment currentFragment = getCurrentFragment();
                instance.fragmentStack.remove(currentFragment);
                transaction.remove(currentFragment);
                if (animated)
                    transaction.setCustomAnimations(R.animator.fade_out, R.animator.fade_in);
                transaction.add(R.id.content_frame, fragment, fragment.getClass().getSimpleName());
                transaction.addToBackStack(null);
                transaction.commit();
                instance.fragmentStack.add(fragment);

                instance.refreshFocus();
                return fragment;
            } else
                return null;
        }
    }

    /**
     * Acts on whatever is on top when it is called, so the caller's ordering decides which
     * fragment is hidden or shown.
     */
    private static void setFragmentVisible(boolean state) {
        Fragment fragment = getCurrentFragment();
        FragmentManager fragmentManager = instance.getFragmentManager();
        FragmentTransaction transaction;

        if(state) {
            transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(R.animator.fade_out, R.animator.fade_in);
            transaction.show(fragment);
        }
        else {
            transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(R.animator.fade_out, R.animator.fade_in);
            transaction.hide(fragment);
        }
        transaction.commit();
    }

    @Override
    public void hideKeyboard() {
        InputMethodManager inputMethodManager=(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Uses the decor view's window token, so it works whichever view has focus.
        inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);
    }

    /**
     * Reads the static `instance`, not `this`.
     */
    public int getStackSize() { return instance.fragmentStack.size(); }

    @Override
    public ActionBar getActionBar() { return super.getActionBar(); }

    @Override
    public void onBackPressed() {
        Fragment currentFragment = getCurrentFragment();
        if(currentFragment != null && (currentFragment instanceof NavigationActivity.BackHandler ?
                ((NavigationActivity.BackHandler)currentFragment).canPop() : true)) {
            popFragment();
        }
    }
    public interface BackHandler {
        boolean canPop();
        /**
         * Called on the fragment that becomes the top, with the fragment that was on top before
         * the pop.
         */
        void    onFragmentPopped(Fragment poppedFragment);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null discards saved state, so the framework does not restore fragments and
        // `fragmentStack` starts empty.
        super.onCreate(null);
        // `TAG` is static, so the most recently created subclass names the log tag for all of
        // them.
        TAG = this.getClass().getSimpleName();
        final Handler handler = new Handler();
        instance = this;
        // Posted so it runs after `onCreate` returns, once the subclass has had the chance to push
        // its first fragments.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(instance instanceof HomeActivity)
                    ((HomeActivity)instance).setUpIndicatorMode(fragmentStack.size() > 1);
            }
        });
        // A setting that is absent or 0 means animator durations are scaled to zero, so slide
        // animations are skipped.
        animationsEnabled = Settings.Global.getFloat(getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, 0.0f) > 0.0f;
    }
}
