package com.zalnovio.app.pages.scratch;

import androidx.fragment.app.FragmentActivity;

import com.zalnovio.app.pages.IController;
import com.zalnovio.app.pages.scratch.data.IScratchPageData;

/**
 * The scratch page's controller as its fragments see it: moves between the page's screens and
 * reports their usage.
 */
public interface IScratchController extends IController<IScratchPageData> {

	/**
	 * The screens openNextFragment can move to.
	 */
	public enum ScratchFragmentType {
		MAIN, SCRATCH, CODE, CARD_INFO, THANK_YOU, PRIZE_LIST, REDEEM_PRIZE
	}

	/**
	 * @param prizeImage the prize's image, for the code and redeemed screens
	 * @param position   the prize's place in the saved prize list, -1 for none
	 * @param isRedeemed true when the code screen redeems a prize rather than unlocking a card
	 * @param doPop      true to replace the current screen rather than stack on it
	 */
	public void openNextFragment(FragmentActivity activity, ScratchFragmentType fragmentType, String prizeImage, int position, boolean isRedeemed, boolean doPop);

	/**
	 * Reports a tap; the scheme values are defined by the callers.
	 */
	public void sendClickUsage(int scheme);

	/**
	 * The prize list sends 1, 1 before it opens the code screen for a saved prize.
	 */
	public void prizeInteractionUsage(int type, int location);
}
