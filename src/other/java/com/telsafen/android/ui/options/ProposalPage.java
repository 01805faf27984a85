package com.telsafen.android.ui.options;

import com.telsafen.android.solitairelib.R;
import com.telsafen.android.ui.BaseActivityPage;
import com.telsafen.android.ui.GameActivity;
import com.telsafen.android.ui.s1.c;

class ProposalPage extends BaseActivityPage {

	ProposalPage(GameActivity activity) {
		super(activity, R.layout.list_page, 2131756224, 2131231040);
	}

	@Override
	public void onVisible() {
		super.onVisible();

		// Held in a local so c.p still gets this activity after onBackPressed has left the page.
		GameActivity activity = mActivity;

		// The page is not shown itself: leave it at once and pass the activity on
		activity.onBackPressed();
		c.p(activity);
	}
}
