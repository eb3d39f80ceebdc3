/*
 * Opens the sky-eraser screens by putting a new fragment into the sky_eraser_fragment_container
 * view. Each public show method builds its fragment and packs its arguments: the save and
 * finish-on-exit flags plus, for preview screens, a preview-mode ordinal. It then calls
 * replaceFragment and showFragment, which replaces the container's content. Shorter overloads pass
 * false for finishOnExit. Tagging the first back-stack entry "first_fragment" lets
 * popToFirstFragment unwind to before that screen.
 */
package app.valdero;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import skyfragments.BlurFragment;
import app.eraser.CropFragment;
import app.eraser.EditorFragment;
import skyfragments.ExtraFragment;
import app.eraser.HorizonLevelFragment;
import app.eraser.EraserChoiceFragment;
import app.eraser.PropertiesFragment;
import app.eraser.ValdeRoPreviewFragment;

import yo.app.R;

public class ValdeRoFragmentNavigator {
    private static Bundle createArgs(boolean saveOnExit, boolean finishOnExit) {
        Bundle arguments = new Bundle();
        // Both flags are always written, so the fragment receives an explicit false rather than a
        // missing key.
        arguments.putBoolean("arg_save_on_exit", saveOnExit);
        arguments.putBoolean("arg_finish_on_exit", finishOnExit);
        return arguments;
    }

    private static void showFragment(FragmentManager manager, Fragment fragment, Bundle args, boolean addToBackStack, boolean first, boolean replace) {
        if (args != null) fragment.setArguments(args);
        // The top fragment is read before the transaction, as the last entry of getFragments(), or
        // null when none is attached.
        Fragment topFragment = manager.getFragments().isEmpty() ? null : manager.getFragments().get(manager.getFragments().size() - 1);
        FragmentTransaction transaction = manager.beginTransaction();
        prepareTransaction(transaction);
        if (replace) transaction.replace(R.id.sky_eraser_fragment_container, fragment);
        else transaction.add(R.id.sky_eraser_fragment_container, fragment);
        // Without addToBackStack, Back cannot undo the replace, and the old top fragment is not
        // hidden explicitly.
        if (addToBackStack) {
            if (topFragment != null) transaction.hide(topFragment);
            // Only a call with first=true tags its entry "first_fragment"; all other entries are
            // untagged.
            transaction.addToBackStack(first ? "first_fragment" : null);
        }
        transaction.commit();
    }

    private static void prepareTransaction(FragmentTransaction transaction) {
    }

    /**
     * Fragments that open preview screens.
     */
    public static void showBlurPreview(FragmentManager manager, boolean first, boolean addToBackStack, boolean saveOnExit, boolean finishOnExit) {
        BlurFragment f = new BlurFragment();
        Bundle args = createArgs(saveOnExit, finishOnExit);
        // The preview mode is stored as an enum ordinal under "preview_mode", so reordering
        // PreviewMode's constants changes the stored value.
        args.putInt("preview_mode", ValdeRoPreviewFragment.PreviewMode.MODE_BLUR.ordinal());
        replaceFragment(manager, f, args, addToBackStack, first);
    }

    public static void showCropPreview(FragmentManager manager, boolean firstFragment, boolean addToBackStack, boolean saveOnExit, boolean finishOnExit) {
        CropFragment f = new CropFragment();
        Bundle args = createArgs(saveOnExit, finishOnExit);
        args.putInt("preview_mode", ValdeRoPreviewFragment.PreviewMode.MODE_CROP.ordinal());
        replaceFragment(manager, f, args, addToBackStack, firstFragment);
    }

    /**
     * The crop, extra and options overloads differ only in passing finishOnExit=false.
     */
    public static void showCropPreview(FragmentManager manager, boolean firstFragment, boolean addToBackStack, boolean saveOnExit) {
        showCropPreview(manager, firstFragment, addToBackStack, saveOnExit, false);
    }

    public static void showPlainFragment(FragmentManager manager, boolean addToBackStack, boolean first, boolean finishOnExit) {
        EditorFragment f = new EditorFragment();
        // The editor screen never saves on exit; only finishOnExit can be set.
        Bundle args = createArgs(false, finishOnExit);
        replaceFragment(manager, f, args, addToBackStack, first);
    }

    public static void showPlainFragment(FragmentManager manager, boolean addToBackStack, boolean first) {
        showPlainFragment(manager, addToBackStack, first, false);
    }

    public static void showSimpleFragment(FragmentManager manager, boolean addToBackStack) {
        EraserChoiceFragment f = new EraserChoiceFragment();
        // The choice screen gets no arguments at all and is never tagged as first.
        replaceFragmentWithoutArgs(manager, f, addToBackStack, false);
    }

    public static void showHorizonLevelPreview(FragmentManager manager, boolean saveOnExit) {
        HorizonLevelFragment fragment = new HorizonLevelFragment();
        Bundle args = createSaveArgs(saveOnExit);
        args.putInt("preview_mode", ValdeRoPreviewFragment.PreviewMode.MODE_HORIZON_LEVEL.ordinal());
        // The horizon-level and options screens are always pushed onto the back stack and never
        // tagged as first.
        replaceFragment(manager, fragment, args, true, false);
    }

    public static void showOptionsFragment(FragmentManager manager, boolean saveOnExit, boolean finishOnExit) {
        PropertiesFragment f = new PropertiesFragment();
        Bundle args = createArgs(saveOnExit, finishOnExit);
        replaceFragment(manager, f, args, true, false);
    }

    public static void showOptionsFragment(FragmentManager manager, boolean saveOnExit) {
        showOptionsFragment(manager, saveOnExit, false);
    }

    public static void showExtraFragment(FragmentManager manager, boolean firstFragment, boolean addToBackStack, boolean saveOnExit, boolean finishOnExit) {
        ExtraFragment fragment = new ExtraFragment();
        Bundle args = createArgs(saveOnExit, finishOnExit);
        replaceFragment(manager, fragment, args, addToBackStack, firstFragment);
    }

    public static void showExtraFragment(FragmentManager manager, boolean firstFragment, boolean addToBackStack, boolean saveOnExit) {
        showExtraFragment(manager, firstFragment, addToBackStack, saveOnExit, false);
    }

    private static Bundle createSaveArgs(boolean saveOnExit) {
        return createArgs(saveOnExit, false);
    }

    private static void replaceFragment(FragmentManager manager, Fragment fragment, Bundle args, boolean addToBackStack, boolean first) {
        showFragment(manager, fragment, args, addToBackStack, first, true);
    }

    private static void replaceFragmentWithoutArgs(FragmentManager manager, Fragment fragment, boolean addToBackStack, boolean first) {
        replaceFragment(manager, fragment, null, addToBackStack, first);
    }

    public static void popToFirstFragment(FragmentManager manager) {
        // POP_BACK_STACK_INCLUSIVE also pops the tagged entry, which returns to the state before
        // the first fragment was shown.
        manager.popBackStack("first_fragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }
}
