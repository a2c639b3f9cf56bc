/*
 * Builds a forum account screen as a fragment. It looks up the forum module for the id in its
 * arguments, then runs a background load that fetches the forum config and the signed-in user when
 * they are missing, and afterwards builds two card lists whose rows depend on sign-in state and on
 * the features the module enables. The first attach, the refresh menu item and result code 111
 * each start a fresh LoadTask, whose onPostExecute replaces both cards and fades out the progress
 * bar. Rows launch other forum activities with the module id as ARG_MODULE_ID. Sign-out clears the
 * stored credentials and runs ClearTask in the background.
 */
package app.forum.account;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumMessageActivity;
import com.appyet.activity.forum.ForumPeopleActivity;
import com.appyet.activity.forum.ForumProfileActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSettingsActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.activity.forum.ForumSignUpActivity;
import com.appyet.activity.forum.ForumStatisticsActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.news.console.games.hitech.R;

import app.data.forum.ForumModule;
import app.helper.BackgroundTask;
import app.helper.IconTinter;
import app.util.ColorUtils;
import app.util.Logger;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows two cards, the account card and the forum card, both built from forumModule each time
 * LoadTask finishes. The cards stay hidden until the first load completes.
 */
public class ForumAccountFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {

	/**
	 * Set in onCreate, which runs before onActivityCreated, so the module lookup there can use it;
	 * every manager, preference and theme lookup below goes through it.
	 */
	public ApplicationContext appContext;
	/**
	 * Read from the ARG_MODULE_ID argument and passed on under the same key to each activity this
	 * screen launches.
	 */
	public long moduleId;
	/**
	 * The most recent load; the refresh menu item checks its status, while onActivityCreated and
	 * onActivityResult replace it directly.
	 */
	public LoadTask loadTask;
	/**
	 * Looked up once in onActivityCreated; the cards and tasks reach it through getAccount, and
	 * its sign-in and feature flags decide which rows appear.
	 */
	public ForumModule forumModule;
	/**
	 * Found through getActivity().findViewById, so both card views must already be in the host
	 * activity's view hierarchy when onActivityCreated runs.
	 */
	public CardViewNative accountCard;
	public CardViewNative forumCard;
	/**
	 * Assigned only when the search item is made visible in onCreateOptionsMenu, so it stays null
	 * otherwise.
	 */
	public SearchView searchView;
	/**
	 * Kept so onQueryTextSubmit can collapse the expanded search action after it launches the
	 * search screen.
	 */
	public MenuItem searchItem = null;

	/**
	 * Expects arguments holding ARG_MODULE_ID; Bundle.getLong returns 0 when the key is absent.
	 * Both cards are hidden before the first LoadTask starts, and that task fills and shows them.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle bundle = getArguments();
		moduleId = bundle.getLong("ARG_MODULE_ID");
		forumModule = appContext.forumManager.getForumModule(moduleId);

		accountCard = (CardViewNative) getActivity().findViewById(R.id.card_account);
		accountCard.setVisibility(View.GONE);

		forumCard = (CardViewNative) getActivity().findViewById(R.id.card_forum);
		forumCard.setVisibility(View.GONE);

		loadTask = new LoadTask();
		loadTask.execute();
	}

	/**
	 * Only request code 111 rebuilds the cards, by starting a new LoadTask; every other code only
	 * reaches the superclass.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 111) {
			loadTask = new LoadTask();
			loadTask.execute();
		}
	}

	/**
	 * setHasOptionsMenu makes this fragment receive onCreateOptionsMenu and onOptionsItemSelected.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	/**
	 * Search shows only when the module allows guest search or the user is signed in, and only
	 * when the host is MainActivity; otherwise the item is hidden and searchView stays unset. The
	 * icons are tinted white when the contrast color for the action bar background is white, else
	 * grey600. Any exception is logged and the menu is left as inflated.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// Inflate the menu items for use in the action bar
		inflater.inflate(R.menu.forum_browse_option_menu, menu);

		try {
			// Find refresh menu
			MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
			// Find search menu
			searchItem = menu.findItem(R.id.menu_search);
			if ((forumModule.canGuestSearch() || forumModule.isSignedIn()) && getActivity() instanceof MainActivity) {
				searchItem.setVisible(true);
				searchView = (SearchView) searchItem.getActionView();
				initSearchView();

				int actionbarTextColor = ColorUtils.getContrastColor(appContext.themeManager.getThemeColors().ActionBarBgColor);
				if (actionbarTextColor == Color.WHITE) {
					refreshItem.setIcon(R.drawable.refresh);
					IconTinter.tint(appContext, refreshItem, com.just.agentweb.R.color.white);
					searchItem.setIcon(R.drawable.magnify);
					IconTinter.tint(appContext, searchItem, com.just.agentweb.R.color.white);
				} else {
					refreshItem.setIcon(R.drawable.refresh);
					IconTinter.tint(appContext, refreshItem, R.color.grey600);
					searchItem.setIcon(R.drawable.magnify);
					IconTinter.tint(appContext, searchItem, R.color.grey600);
				}
			} else {
				searchItem.setVisible(false);
			}
		} catch (Exception ex) {
			Logger.logException(ex);
		}

	}

	/**
	 * Picks the dark or light layout from the current theme each time the view is created.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (appContext.themeManager.isDarkTheme()) {
			return inflater.inflate(R.layout.forum_account_dark, null);
		} else {
			return inflater.inflate(R.layout.forum_account_light, null);
		}
	}

	/**
	 * Refresh starts a new LoadTask only when none exists or the last one has FINISHED, so taps
	 * during a load are ignored. Control always falls through to the superclass, whose return
	 * value is passed back.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case R.id.menu_refresh:
				if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
					loadTask = new LoadTask();
					loadTask.execute();
				}
				break;
			default:
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Shows this fragment's menu items again each time it resumes.
		setMenuVisibility(true);
	}

	/**
	 * Called from LoadTask.onPreExecute through showProgress. There is no null check on getView
	 * here, so a missing view ends in the catch block and is only logged.
	 */
	public final void displayProgress() {
		try {
			ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
			progressBar.setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			Logger.logException(ex);
		}
	}

	/**
	 * Called at the end of LoadTask.onPostExecute. The bar is not hidden at once;
	 * ProgressFadeListener sets it GONE when the fade_out_fast animation ends. Returns quietly
	 * when the view is already destroyed.
	 */
	public final void fadeOutProgress() {
		try {
			if (getView() == null) {
				return;
			}
			ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
			Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
			fadeOut.setAnimationListener(new ProgressFadeListener(progressBar));
			progressBar.startAnimation(fadeOut);
		} catch (Exception ex) {
			Logger.logException(ex);
		}
	}

	/**
	 * Registers this fragment as both the query listener and the close listener. The
	 * SearchableInfo comes from the host activity's component and is set only when the search
	 * service is available.
	 */
	public final void initSearchView() {
		try {
			searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
			searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
			searchView.setIconifiedByDefault(true);
			searchView.setQueryHint(getString(R.string.search));
			SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
			if (null != searchManager) {
				SearchableInfo searchableInfo = searchManager.getSearchableInfo(getActivity().getComponentName());
				searchView.setSearchableInfo(searchableInfo);
			}
			searchView.setOnQueryTextListener(this);
			searchView.setOnCloseListener(this);
		} catch (Exception ex) {
			Logger.logException(ex);
		}
	}

	// Search view closed: default handling
	@Override
	public boolean onClose() {
		return false;
	}

	// Query text changes are not handled
	@Override
	public boolean onQueryTextChange(String query) {
		return false;
	}

	// Submitted query opens the forum search screen
	@Override
	public boolean onQueryTextSubmit(String query) {
		Intent intent = new Intent(appContext, ForumSearchActivity.class);
		intent.putExtra("ARG_MODULE_ID", moduleId);
		intent.putExtra("ARG_SEARCH_QUERY", query);
		appContext.startActivity(intent);
		// Returning true tells SearchView the submit was handled, so it does not send its own
		// search intent; collapsing first puts the toolbar back to its icon state.
		if (searchItem != null && searchItem.isActionViewExpanded()) {
			searchItem.collapseActionView();
		}
		return true;
	}

	/**
	 * Card listing forum-wide screens. Its header and rows come from initCardHeader and
	 * initChildren, which init() in LoadTask.onPostExecute sets up. A row appears only when the
	 * module enables that feature, so the list can be empty.
	 */
	public class ForumCardList extends CardWithList {
		/**
		 * Rebuilt on each initChildren call, holding the rows in display order: people first, then
		 * statistics.
		 */
		public List<CardWithList.ListObject> listItems;

		public ForumCardList(Context context) {
			super(context);
		}

		// Row layout of the list items
		@Override
		public int getChildLayoutId() {
			if (appContext.themeManager.isDarkTheme()) {
				return R.layout.forum_account_cardwithlist_item_dark;
			} else {
				return R.layout.forum_account_cardwithlist_item_light;
			}
		}

		// Card header
		@Override
		public CardHeader initCardHeader() {
			ForumHeader header = new ForumHeader(this.getContext());
			header.setTitle(getString(R.string.forum));
			return header;
		}

		// List items of the card
		@Override
		public List<CardWithList.ListObject> initChildren() {
			listItems = new ArrayList<>();

			// Example: with people enabled and statistics disabled, the list holds only the PEOPLE
			// row; with both disabled it is empty.
			if (getAccount(ForumAccountFragment.this).isPeopleEnabled()) {
				ForumItem item = new ForumItem(this);
				item.label = getString(R.string.people);
				item.action = "PEOPLE";
				item.iconRes = R.drawable.account_outline;
				listItems.add(item);
			}

			if (getAccount(ForumAccountFragment.this).isStatisticsEnabled()) {
				ForumItem item = new ForumItem(this);
				item.label = getString(R.string.statistics);
				item.action = "STATISTICS";
				item.iconRes = R.drawable.label_variant_outline;
				listItems.add(item);
			}

			return listItems;
		}

		/**
		 * Nothing extra to set up; the header and rows come from initCardHeader and initChildren.
		 */
		@Override
		public void initCard() {
		}

		// Binds a list item to its row view
		@Override
		public View setupChildView(int position, CardWithList.ListObject cardItem, View convertView, ViewGroup parent) {

			TextView label = (TextView) convertView.findViewById(R.id.row_label);
			TextView value = (TextView) convertView.findViewById(R.id.row_value);
			ImageView icon = (ImageView) convertView.findViewById(com.just.agentweb.R.id.icon);
			final ForumItem item = (ForumItem) cardItem;
			label.setText(item.label);
			value.setText(item.value);
			icon.setImageResource(item.iconRes);
			icon.setColorFilter(value.getCurrentTextColor());

			return convertView;
		}

		/**
		 * Row data for the forum card; action holds the key that the click listener matches on.
		 * The listener is attached in the constructor, so every row built here is clickable.
		 */
		public class ForumItem extends CardWithList.DefaultListObject {
			public int iconRes;
			public String action;
			public String label;
			public String value;

			public ForumItem(Card card) {
				super(card);
				setupClick();
			}

			public final void setupClick() {
				setOnItemClickListener(new CardWithList.OnItemClickListener() {

					@Override
					public void onItemClick(LinearListView parent, View view, int position, CardWithList.ListObject data) {
						ForumItem item = (ForumItem) data;
						// Actions are matched by the strings set in initChildren. An action with no matching
						// branch does nothing on click.
						if (item.action.equals("STATISTICS")) {
							Intent intent = new Intent(appContext, ForumStatisticsActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							appContext.startActivity(intent);
						} else if (item.action.equals("PEOPLE")) {
							Intent intent = new Intent(appContext, ForumPeopleActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							appContext.startActivity(intent);
						}
					}
				});
			}
		}

		/**
		 * Uses the same header layout as AccountHeader, and the title color follows the dark or
		 * light theme.
		 */
		public class ForumHeader extends CardHeader {
			public String avatarUrl;

			public ForumHeader(Context context) {
				super(context, R.layout.forum_account_cardwithlist_header_main);
			}

			// Binds the header's icon and title
			@Override
			public void setupInnerViewElements(ViewGroup parent, View view) {
				if (view == null) {
					return;
				}
				SimpleDraweeView avatarImageView = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
				if (avatarImageView != null) {
					// initCardHeader leaves avatarUrl unset for the forum card, so this branch hides the icon.
					if (TextUtils.isEmpty(avatarUrl)) {
						avatarImageView.setVisibility(View.GONE);
					} else {
						try {
							// Loads the image from the URL through Fresco, passing the old
							// controller so the view can reuse it, with animated images not
							// auto-playing.
							avatarImageView.setController(com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder().setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build()).setAutoPlayAnimations(false).setOldController(avatarImageView.getController()).build());
						} catch (Exception ex) {
							Logger.logException(ex);
						}
					}
				}

				TextView titleView = (TextView) view.findViewById(R.id.card_header_title);
				if (titleView != null) {
					titleView.setText(mTitle);
					if (appContext.themeManager.isDarkTheme()) {
						titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
					} else {
						titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
					}
				}
			}
		}

	}

	/**
	 * Card for the user's own account. A signed-out user gets sign-in and, if enabled, sign-up. A
	 * signed-in user gets messages and conversations when enabled, then profile and sign-out.
	 */
	public class AccountCardList extends CardWithList {
		public List<CardWithList.ListObject> listItems;

		public AccountCardList(Context context) {
			super(context);
		}

		// Row layout of the list items
		@Override
		public int getChildLayoutId() {
			if (appContext.themeManager.isDarkTheme()) {
				return R.layout.forum_account_cardwithlist_item_dark;
			} else {
				return R.layout.forum_account_cardwithlist_item_light;
			}
		}

		// Card header: the signed-in user's name and avatar, else a plain title
		@Override
		public CardHeader initCardHeader() {
			AccountHeader header = new AccountHeader(this.getContext());
			// A signed-in user with an empty userName still gets the plain account title, and
			// avatarUrl then stays unset, so AccountHeader shows the default avatar.
			if (getAccount(ForumAccountFragment.this).isSignedIn() && !TextUtils.isEmpty(getAccount(ForumAccountFragment.this).user.userName)) {
				header.setTitle(getAccount(ForumAccountFragment.this).user.userName);
				header.avatarUrl = getAccount(ForumAccountFragment.this).user.avatarUrl;
			} else {
				header.setTitle(getString(R.string.account));
			}

			return header;
		}

		// List items of the card
		@Override
		public List<CardWithList.ListObject> initChildren() {
			listItems = new ArrayList<>();

			// Example: a signed-in user with messages enabled and conversations disabled gets
			// MESSAGE, PROFILE and SIGNOUT in that order. A signed-out user on a module with
			// sign-up disabled gets only SIGNIN.
			if (!getAccount(ForumAccountFragment.this).isSignedIn()) {
				AccountItem item = new AccountItem(this);
				item.label = getString(R.string.sign_in);
				item.action = "SIGNIN";
				item.iconRes = R.drawable.account_outline;
				listItems.add(item);
			}

			if (!getAccount(ForumAccountFragment.this).isSignedIn() && getAccount(ForumAccountFragment.this).isSignUpEnabled()) {
				AccountItem item = new AccountItem(this);
				item.label = getString(R.string.sign_up);
				item.action = "SIGNUP";
				item.iconRes = R.drawable.account_outline;
				listItems.add(item);
			}

			if (getAccount(ForumAccountFragment.this).isSignedIn() && getAccount(ForumAccountFragment.this).isMessageEnabled()) {
				AccountItem item = new AccountItem(this);
				item.label = getString(R.string.messages);
				item.action = "MESSAGE";
				item.iconRes = R.drawable.message_text_outline;
				listItems.add(item);
			}

			if (getAccount(ForumAccountFragment.this).isSignedIn() && getAccount(ForumAccountFragment.this).isConversationEnabled()) {
				AccountItem item = new AccountItem(this);
				item.label = getString(R.string.conversations);
				item.action = "CONVERSATION";
				item.iconRes = R.drawable.message_text_outline;
				listItems.add(item);
			}

			if (getAccount(ForumAccountFragment.this).isSignedIn()) {
				AccountItem item = new AccountItem(this);
				item.label = getString(R.string.profile);
				item.action = "PROFILE";
				item.iconRes = R.drawable.account_outline;
				listItems.add(item);
			}

			if (getAccount(ForumAccountFragment.this).isSignedIn()) {
				AccountItem item = new AccountItem(this);
				item.label = getString(R.string.sign_out);
				item.action = "SIGNOUT";
				item.iconRes = R.drawable.logout_variant;
				listItems.add(item);
			}

			return listItems;
		}

		@Override
		public void initCard() {
		}

		// Binds a list item to its row view
		@Override
		public View setupChildView(int position, CardWithList.ListObject cardItem, View convertView, ViewGroup parent) {

			TextView label = (TextView) convertView.findViewById(R.id.row_label);
			TextView value = (TextView) convertView.findViewById(R.id.row_value);
			ImageView icon = (ImageView) convertView.findViewById(com.just.agentweb.R.id.icon);
			final AccountItem item = (AccountItem) cardItem;
			label.setText(item.label);
			value.setText(item.value);
			icon.setImageResource(item.iconRes);
			icon.setColorFilter(value.getCurrentTextColor());

			return convertView;
		}

		/**
		 * Row data for the account card; the constructor attaches the click listener that
		 * dispatches on action.
		 */
		public class AccountItem extends CardWithList.DefaultListObject {
			public int iconRes;
			public String action;
			public String label;
			public String value;

			public AccountItem(Card card) {
				super(card);
				setupClick();
			}

			public final void setupClick() {
				setOnItemClickListener(new CardWithList.OnItemClickListener() {

					@Override
					public void onItemClick(LinearListView parent, View view, int position, CardWithList.ListObject data) {
						AccountItem item = (AccountItem) data;
						// Each branch passes the module id so the target screen works on the same
						// forum.
						if (item.action.equals("MESSAGE")) {
							Intent intent = new Intent(appContext, ForumMessageActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							appContext.startActivity(intent);
						} else if (item.action.equals("CONVERSATION")) {
							Intent intent = new Intent(appContext, ForumConversationActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							appContext.startActivity(intent);
						} else if (item.action.equals("SETTINGS")) {
							Intent intent = new Intent(appContext, ForumSettingsActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							appContext.startActivity(intent);
						} else if (item.action.equals("PEOPLE")) {
							Intent intent = new Intent(appContext, ForumPeopleActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							appContext.startActivity(intent);
						} else if (item.action.equals("PROFILE")) {
							// Sign-in is checked again at click time because the rows were built
							// at the last load. The profile screen gets the current user's name
							// and id.
							if (getAccount(ForumAccountFragment.this).isSignedIn()) {
								Intent intent = new Intent(appContext, ForumProfileActivity.class);
								intent.putExtra("ARG_MODULE_ID", moduleId);
								intent.putExtra("ARG_USER_NAME", getAccount(ForumAccountFragment.this).user.userName);
								intent.putExtra("ARG_USER_ID", getAccount(ForumAccountFragment.this).user.userId);
								appContext.startActivity(intent);
							}
						} else if (item.action.equals("SIGNIN")) {
							// Sign-in and sign-up are started from the host activity with request
							// codes 3 and 7, so any reaction to these results belongs to that
							// activity.
							Intent intent = new Intent(appContext, ForumSignInActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							getActivity().startActivityForResult(intent, 3);
						} else if (item.action.equals("SIGNUP")) {
							Intent intent = new Intent(appContext, ForumSignUpActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							getActivity().startActivityForResult(intent, 7);
						} else if (item.action.equals("SIGNOUT")) {
							// Asks for confirmation; only the Yes button acts, and No just
							// dismisses the dialog.
							new MaterialAlertDialogBuilder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert).setMessage(getString(R.string.sign_out_prompt)).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									// Clears the cached user and the stored username and password
									// first, so a later LoadTask finds no user. The server
									// sign-out and session reset run in ClearTask off the main
									// thread, while refreshModule on the host MainActivity is
									// called right away without waiting for that task.
									getAccount(ForumAccountFragment.this).user = null;
									appContext.preferences.setForumUserName(getAccount(ForumAccountFragment.this), null);

									appContext.preferences.setForumPassword(getAccount(ForumAccountFragment.this), null);

									new ClearTask().execute();

									((MainActivity) getActivity()).refreshModule(true, false, moduleId);
								}
							}).setNegativeButton(getString(R.string.no), null).show();
						}
					}
				});
			}
		}

		/**
		 * Header for the account card. Unlike ForumHeader it always shows an image, and falls back
		 * to the theme's default avatar drawable when avatarUrl is empty.
		 */
		public class AccountHeader extends CardHeader {
			public String avatarUrl;

			public AccountHeader(Context context) {
				super(context, R.layout.forum_account_cardwithlist_header_main);
			}

			// Binds the header's avatar and title
			@Override
			public void setupInnerViewElements(ViewGroup parent, View view) {
				if (view == null) {
					return;
				}
				SimpleDraweeView avatarImageView = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
				if (avatarImageView != null) {
					try {
						if (TextUtils.isEmpty(avatarUrl)) {
							if (appContext.themeManager.isDarkTheme()) {
								avatarImageView.setController(com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder().setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_dark).build()).setAutoPlayAnimations(false).setOldController(avatarImageView.getController()).build());
							} else {
								avatarImageView.setController(com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder().setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_light).build()).setAutoPlayAnimations(false).setOldController(avatarImageView.getController()).build());
							}
						} else {
							avatarImageView.setController(com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder().setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build()).setAutoPlayAnimations(false).setOldController(avatarImageView.getController()).build());
						}
					} catch (Exception ex) {
						Logger.logException(ex);
					}
				}

				TextView titleView = (TextView) view.findViewById(R.id.card_header_title);
				if (titleView != null) {
					titleView.setText(mTitle);
					if (appContext.themeManager.isDarkTheme()) {
						titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
					} else {
						titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
					}
				}
			}
		}

	}

	/**
	 * Loads whatever the module still lacks before the cards are rebuilt. onPostExecute rebuilds
	 * the cards whether doInBackground returned true or false, from the module's state at that
	 * moment.
	 */
	public class LoadTask extends BackgroundTask<Void, Void, Boolean> {

		public LoadTask() {

		}

		@Override
		public void onPreExecute() {
			showProgress(ForumAccountFragment.this);
		}

		@Override
		public Boolean doInBackground(Void... params) {
			try {
				// The config is fetched only while forumConfig is null, so later loads reuse it.
				if (getAccount(ForumAccountFragment.this).forumConfig == null) {
					appContext.forumManager.loadForumConfig(moduleId);
				}

				// With no cached user, it signs in with the stored credentials only when the
				// manager holds no session, then loads the user. Any exception along the way is
				// logged and makes the result false.
				if (getAccount(ForumAccountFragment.this).user == null) {
					if (!appContext.forumManager.hasSession()) {
						String username = appContext.preferences.getForumUserName(getAccount(ForumAccountFragment.this));
						String password = appContext.preferences.getForumPassword(getAccount(ForumAccountFragment.this));
						appContext.forumManager.signIn(username, password);
					}
					appContext.forumManager.loadUser(moduleId);
				}

				return true;
			} catch (Exception ex) {
				Logger.logException(ex);
				return false;
			}
		}

		@Override
		public void onPostExecute(Boolean result) {
			// check if the fragment is attached to activity before
			// proceeding
			if (!isAdded()) {
				return;
			}

			// A fresh card list is built on every load. setCard is used when the view holds no
			// card yet, and replaceCard on later loads swaps in the new rows.
			AccountCardList accountCardList = new AccountCardList(appContext);
			accountCardList.init();
			if (getAccountCard(ForumAccountFragment.this).getCard() == null) {
				getAccountCard(ForumAccountFragment.this).setCard(accountCardList);
			} else {
				getAccountCard(ForumAccountFragment.this).replaceCard(accountCardList);
			}
			getAccountCard(ForumAccountFragment.this).setVisibility(View.VISIBLE);

			ForumCardList forumCardList = new ForumCardList(appContext);
			forumCardList.init();
			if (getForumCard(ForumAccountFragment.this).getCard() == null) {
				getForumCard(ForumAccountFragment.this).setCard(forumCardList);
			} else {
				getForumCard(ForumAccountFragment.this).replaceCard(forumCardList);
			}
			getForumCard(ForumAccountFragment.this).setVisibility(View.VISIBLE);

			// The progress bar fades out only after both cards are visible.
			hideProgress(ForumAccountFragment.this);
		}

		@Override
		public void onProgressUpdate(Void... values) {

		}
	}

	/**
	 * Static accessors that the inner classes call with ForumAccountFragment.this to reach the
	 * fragment's progress methods, module and card views.
	 */
	public static void showProgress(ForumAccountFragment forumAccountFragment) {
		forumAccountFragment.displayProgress();

	}

	public static void hideProgress(ForumAccountFragment forumAccountFragment) {
		forumAccountFragment.fadeOutProgress();
	}

	/**
	 * Returns the field as it stands, which is null until onActivityCreated has run.
	 */
	public static ForumModule getAccount(ForumAccountFragment forumAccountFragment) {
		return forumAccountFragment.forumModule;
	}

	public static CardViewNative getAccountCard(ForumAccountFragment forumAccountFragment) {
		return forumAccountFragment.accountCard;
	}

	public static CardViewNative getForumCard(ForumAccountFragment forumAccountFragment) {
		return forumAccountFragment.forumCard;
	}

	/**
	 * Signs out of the module and then resets the manager's session, both in the background.
	 * cleared holds the value returned by signOut.
	 */
	public class ClearTask extends BackgroundTask<Void, Void, Void> {

		public boolean cleared;

		public ClearTask() {
		}

		@Override
		public void onPreExecute() {

		}

		@Override
		public Void doInBackground(Void... params) {
			cleared = appContext.forumManager.signOut(moduleId);
			appContext.forumManager.resetSession();
			return null;
		}

		/**
		 * Does no UI work; the attached check is the whole body.
		 */
		@Override
		public void onPostExecute(Void result) {
			try {
				// check if the fragment is attached to activity before
				// proceeding
				if (!isAdded()) {
					return;
				}
			} catch (Exception ex) {
				Logger.logException(ex);
			}
		}

		@Override
		public void onProgressUpdate(Void... values) {
		}
	}

	/**
	 * Sets the bar to GONE when the fade-out ends; the start and repeat callbacks do nothing.
	 */
	public class ProgressFadeListener implements Animation.AnimationListener {

		public ProgressBar progressBar;

		public ProgressFadeListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationStart(Animation animation) {

		}
	}

}
