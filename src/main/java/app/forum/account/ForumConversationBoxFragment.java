/*
 * Shows a forum module's conversations as a paged list. LoadConversationsTask fetches page `page +
 * 1` of `pageSize` items from forumManager in the background and, on success, appends them to a
 * ConversationAdapter. A spacer header pushes rows below the action bar, and a loading footer
 * stays until a short page ends the paging. Reaching the bottom of the list loads the next page.
 * The refresh item, and result code 8 from the new-conversation screen, reset `page` to -1 and
 * reload. Selecting a row stores the conversation in appContext.forumState and notifies the host
 * activity, which must implement OnConversationSelectedListener.
 */
package app.forum.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.helper.BackgroundTask;
import app.helper.IconTinter;
import app.util.ColorUtils;
import app.util.DateFormatter;
import app.util.DisplayUtils;
import app.util.Logger;
import app.forum.model.ConversationPage;
import app.forum.model.ForumConversation;
import app.data.forum.ForumModule;
import app.service.ForumService.ApiResult;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.news.console.games.hitech.R;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class ForumConversationBoxFragment extends Fragment {

	/**
	 * Assigned in onAttach from the host activity; openConversation calls it with the module id
	 * and the conversation id.
	 */
	public OnConversationSelectedListener listener;
	public ListView listView;
	public ConversationAdapter adapter;
	public TextView emptyView;
	public View footerView;

    public ApplicationContext appContext;

	/**
	 * Stays null until the first load. The scroll listener and the refresh item start a new task
	 * only when this one has FINISHED.
	 */
	public LoadConversationsTask loadTask = null;
	/**
	 * A value of -1 means nothing is loaded yet. doInBackground requests page + 1, so the first
	 * request is page 0, and the value only advances after a successful fetch.
	 */
	public int page = -1;
	public int pageSize = 20;
	/**
	 * Set to false after a page shorter than pageSize. That stops loading on scroll and removes
	 * the footer until a reload from page -1 restores it.
	 */
	public boolean hasMore = true;
	public boolean loading = false;

	public long moduleId;
	public ForumModule forumModule;

	public interface OnConversationSelectedListener {
		public void onConversationSelected(Long moduleId, String conversationId);
	}

	/**
	 * Resolves the actionBarSize theme attribute in pixels and falls back to -1 when the attribute
	 * is not defined.
	 */
	public int getActionBarSize() {
		TypedValue tv = new TypedValue();
		int[] attribute = new int[] { com.just.agentweb.R.attr.actionBarSize };
		TypedArray array = getActivity().obtainStyledAttributes(tv.data, attribute);
		int actionBarSize = array.getDimensionPixelSize(0, -1);
		array.recycle();
		return actionBarSize;
	}

	/**
	 * Fades the bar out instead of hiding it at once. HideProgressListener sets it to GONE only
	 * when the animation ends. Nothing happens once the view is gone.
	 */
	public final void hideProgress() {
		try {
			if (getView() != null) {
				ProgressBar progressBar = (ProgressBar)getView().findViewById(R.id.progress);
				Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
				animation.setAnimationListener(new HideProgressListener(progressBar));
				progressBar.startAnimation(animation);
			}
		} catch (Exception ex) {
			Logger.logException(ex);
		}
	}

	/**
	 * Maps a list position to an adapter item. With the header at position 0, tapping position 1
	 * opens item 0. With 20 items, position 21 is the footer and is ignored.
	 */
	public final void openConversation(int position) {
		// Position 0 is the list header; positions past the items belong to the loading footer
		if (adapter == null || position < 1 || position > adapter.getCount()) {
			return;
		}
		ForumConversation item = adapter.getItem(position - 1);
        // The full object goes into shared forum state before the listener runs, because the
        // listener receives only the id.
        appContext.forumState.currentConversation = item;
		listener.onConversationSelected(moduleId, item.id);
	}

	/**
	 * getView is not checked for null here, so calling this without a view ends in the catch block
	 * and is only logged.
	 */
	public final void showProgress() {
		try {
			ProgressBar progressBar = (ProgressBar)getView().findViewById(R.id.progress);
			progressBar.setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			Logger.logException(ex);
		}
	}

	public ForumConversationBoxFragment() {

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		View view = getView();

		try {		
			ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);

			Bundle arguments = getArguments();
			// forumModule is used later by the new-conversation item to check whether the user is
			// signed in.
			this.moduleId = arguments.getLong("ARG_MODULE_ID");
			this.forumModule = appContext.forumManager.getForumModule(this.moduleId);

			emptyView = (TextView) view.findViewById(R.id.empty);
			emptyView.setVisibility(View.GONE);
			if (appContext.themeManager.isDarkTheme())
			{
				emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
			}
			else
			{
				emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
			}

			listView = (ListView) view.findViewById(R.id.list);
			listView.setVisibility(View.GONE);

			//set empty view for header to shift listview down
			View emptyHeader = new View(getActivity());
			// Header height is the action bar height plus 2 dp, so the first row starts just below
			// the action bar. The header occupies position 0, which openConversation skips.
			AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getActionBarSize() + DisplayUtils.dpToPx(appContext, 2.0f));
			emptyHeader.setLayoutParams(layoutParams);
			emptyHeader.setMinimumHeight(getActionBarSize());
			emptyHeader.setClickable(true);
			listView.addHeaderView(emptyHeader);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
					openConversation(pos);
				}
			});

			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// No further pages are fetched once a short page has been seen.
					if (!hasMore) {
						return;
					}

					if (visibleItemCount > 0 && totalItemCount > 0) {
						// Fires when the last visible row is the last row, counting header and
						// footer. Example: header + 20 items + footer gives 22; firstVisibleItem
						// 15 plus 7 visible equals 22, so the next page starts.
						if (firstVisibleItem + visibleItemCount == totalItemCount && !loading) {
							// Start loading next page
							if (loadTask != null) {
								// A task that is still running is left alone, so scrolling during
								// a fetch does not request the same page twice.
								if (loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
									loadTask = new LoadConversationsTask();
									loadTask.execute();
								}
							}
						}
					}
				}
			});

			// The footer is added only while more pages may exist.
			if (hasMore) {
				// Add LoadMore footer view
				footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
				listView.addFooterView(footerView);
			}

			// An existing task means these fields outlived an earlier view. The current adapter is
			// re-attached instead of fetching again; a task that is still running fills the list
			// itself in onPostExecute.
			if (loadTask != null) {
				if (loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
					if (adapter != null) {
						if (adapter.getCount() > 0) {
							listView.setAdapter(adapter);
							listView.setVisibility(View.VISIBLE);
							emptyView.setVisibility(View.GONE);
						} else {
							listView.setAdapter(adapter);
							listView.setVisibility(View.GONE);
							emptyView.setVisibility(View.VISIBLE);
						}
					} else {
						listView.setAdapter(adapter);
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}
				}
			} else {
				// First creation: load page 0.
				loadTask = new LoadConversationsTask();
				loadTask.execute();
			}
		}
		catch (Exception ex) {
			Logger.logException(ex);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 8 is the request code used when ForumNewConversationActivity is started.
		// RESULT_FIRST_USER from it triggers a reload from the first page.
		if (requestCode == 8) {
			if (resultCode == Activity.RESULT_FIRST_USER) {
				// Reload data
				if (adapter != null) {
					// Clearing rows and hiding both views leaves only the progress bar visible
					// until the new page arrives.
					adapter.clear();
					adapter.notifyDataSetChanged();
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
				}
				this.page = -1;
				loadTask = new LoadConversationsTask();
				loadTask.execute();
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// So we can notify host activity of the event.
		try {
			// A host activity that lacks the interface fails here at attach time, with a message
			// naming the activity.
			listener = (OnConversationSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnConversationSelectedListener");
		}	
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);

		try { 
			MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);
			MenuItem postMenuItem = menu.findItem(R.id.menu_new_conversation);

			if (ColorUtils.getContrastColor(appContext.themeManager.getThemeColors().ActionBarBgColor) == Color.WHITE) {
				refreshMenuItem.setIcon(R.drawable.refresh);
				IconTinter.tint(appContext, refreshMenuItem, com.just.agentweb.R.color.white);
				postMenuItem.setIcon(R.drawable.pencil_outline);
				IconTinter.tint(appContext, postMenuItem, com.just.agentweb.R.color.white);
			} else {
				refreshMenuItem.setIcon(R.drawable.refresh);
				IconTinter.tint(appContext, refreshMenuItem, R.color.grey600);
				postMenuItem.setIcon(R.drawable.pencil_outline);
				IconTinter.tint(appContext, postMenuItem, R.color.grey600);
			}
		} catch (Exception ex) {
			Logger.logException(ex);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.forum_conversation_box, null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.menu_new_conversation) {

			// Without sign-in, the sign-in screen opens with no result expected. Otherwise the
			// new-conversation screen starts with code 8, so a result can reach onActivityResult.
			if (!this.forumModule.isSignedIn()) {
				Intent intent = new Intent(appContext, ForumSignInActivity.class);
				intent.putExtra("ARG_MODULE_ID", this.moduleId);
				appContext.startActivity(intent);
			} else {
				Intent intent = new Intent(appContext, ForumNewConversationActivity.class);
				intent.putExtra("ARG_MODULE_ID", this.moduleId);
				getActivity().startActivityForResult(intent, 8);
			}

		} else if (itemId ==  R.id.menu_refresh) {
			// A refresh pressed while a load is running is ignored.
			if (loadTask == null || (loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED)) {
				if (adapter != null) {
					adapter.clear();
					adapter.notifyDataSetChanged();
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
				}
				this.page = -1;
				loadTask = new LoadConversationsTask();
				loadTask.execute();
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);
		refreshMenuItem.setEnabled(true);
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();
		setMenuVisibility(true);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();	
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	public class LoadConversationsTask extends BackgroundTask<Void, Void, ApiResult<ConversationPage>> {

		@Override
		public void onPreExecute() {	
			// Runs on the UI thread before the fetch. It hides the empty text and shows the
			// progress bar.
			emptyView.setVisibility(View.GONE);
			showProgress();
			// A reload from the first page may page again after a short last page.
			if (page == -1 && !hasMore) {
				hasMore = true;
				listView.addFooterView(footerView);
			}
		}

		@Override
		public ApiResult<ConversationPage> doInBackground(Void... params) {
			try {
				// Example: page -1 requests page 0; after two successful loads page is 1 and page
				// 2 is requested.
				int nextPage = page + 1;
				return appContext.forumManager.getConversations(moduleId, nextPage, pageSize);
			}
			catch (Exception e) {
				Logger.logException(e);
				// A null result sends onPostExecute into its error branch.
				return null;
			}
		}

		@Override
		public void onPostExecute(ApiResult<ConversationPage> result) {
			// The fetch can finish after the fragment is detached, when views and getString can no
			// longer be used.
			if (!isAdded()) {
				return;
			}

			if (result != null && result.success && result.data != null && result.data.conversations != null && result.data.conversations.size() >= 0) {

				// page advances only on success, so a failed fetch asks for the same page next
				// time.
				page += 1;

				// ArrayAdapter keeps the list it is given, and ConversationAdapter's conversations
				// field refers to the same list. Items later appended with addAll are therefore
				// exactly what getView reads.
				if (adapter == null) {
					if (appContext.themeManager.isDarkTheme()) {
						adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_dark);
					} else {
						adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_light);
					}
					listView.setAdapter(adapter);

				} else {
					adapter.addAll(result.data.conversations);
					// Attaches the adapter when the list has none, which can happen after the view
					// is rebuilt while adapter was still null.
					if (listView.getAdapter() == null) {
						listView.setAdapter(adapter);
					}
				}

				// With pageSize 20, a page of 20 leaves paging on and a page of 7 ends it. If the
				// last page holds exactly 20, one more fetch returns 0 items and ends paging then.
				if (result.data.conversations.size() < pageSize) {
					hasMore = false;
				}

				if (!hasMore) {
					listView.removeFooterView(footerView);
				}

				if (adapter == null || adapter.getCount() == 0) {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				} else {
					listView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				}

				// After a first-page load, whether initial or a reload, the list scrolls to the
				// first row below the header.
				if (page == 0) {
					listView.setSelectionAfterHeaderView();
				}

				loading = false;
				hideProgress();

			}
			else {
				// Rows already loaded stay; the empty view shows only when there are none.
				if (adapter == null || adapter.getCount() == 0) {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}

				// Prefers the server's non-empty message and otherwise falls back to the standard
				// error text.
				String message = (result != null && result.message != null && result.message.length() > 0) ? result.message : getString(R.string.standard_error_message);
				Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
			}

			hideProgress();
		}

		@Override
		public void onProgressUpdate(Void... values) {

		}

	}

	/**
	 * Cached in each row's tag so recycled rows skip the findViewById lookups.
	 */
	public class ConversationViewHolder {
		public TextView author;
		public TextView time;
		public TextView title;
		public TextView shortContent;
		public SimpleDraweeView avatar;        
	}

	public class ConversationAdapter extends ArrayAdapter<ForumConversation> {

		public List<ForumConversation> conversations;
		public int layoutResId;
		public ApplicationContext appContext;
		public LayoutInflater inflater;

		/**
		 * getView inflates rows from cardLayoutResId, which is stored in the layoutResId field;
		 * the layout passed to super is not the one inflated.
		 */
		public ConversationAdapter(Context context, int layoutResId, List<ForumConversation> conversations, int cardLayoutResId) {
			super(context, layoutResId, conversations);

			// Init Vars
			appContext = (ApplicationContext) context.getApplicationContext();
			this.conversations = conversations;
			this.layoutResId = cardLayoutResId;
			inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// convertView is reused when the list supplies a recycled row; only new rows are
			// inflated and tagged.
			View view = convertView;
			try {
				ConversationViewHolder viewHolder = null;
				if (view == null) {
					view = inflater.inflate(this.layoutResId, null, false);
					viewHolder = new ConversationViewHolder();
					viewHolder.author = (TextView) view.findViewById(R.id.conversationauthor);
					viewHolder.time = (TextView) view.findViewById(R.id.conversationtime);
					viewHolder.title = (TextView) view.findViewById(R.id.conversationtitle);
					viewHolder.shortContent = (TextView) view.findViewById(R.id.shortcontent);
					viewHolder.avatar = (SimpleDraweeView) view.findViewById(R.id.usericon);

					view.setTag(viewHolder);
				} else {
					viewHolder = (ConversationViewHolder) view.getTag();
				}

				ForumConversation conversation = conversations.get(position);
				String iconUrl = null;
				String authorName = conversation.author;
				// Each participant entry is keyed by author name and maps to a map that may hold
				// icon_url and a username stored as bytes. The bytes are decoded with the platform
				// default charset.
				HashMap participants = conversation.participants;

				if (participants != null) {
					// Get icon_url
					if (participants.containsKey(conversation.author)) {
						HashMap<String, Object> userHashMap = (HashMap<String, Object>) participants.get(conversation.author);

						if (userHashMap.containsKey("icon_url")) {
							iconUrl = (String) userHashMap.get("icon_url");
						}
						if (userHashMap.containsKey("username")) {
							byte[] data = (byte[]) userHashMap.get("username");
							authorName = new String(data);
						}
					}

					// Fresco receives the avatar's old controller so a recycled view reuses it.
					// Without a URL, the theme's default avatar replaces whatever image the row
					// showed before.
					if (iconUrl != null && iconUrl.length() > 0) {
						Uri imageUri = Uri.parse(iconUrl);
						DraweeController controller = Fresco.newDraweeControllerBuilder()
								.setUri(imageUri)
								.setAutoPlayAnimations(true)
								.setOldController(viewHolder.avatar.getController())
								.build();
						viewHolder.avatar.setController(controller);
					} else {
						if (appContext.themeManager.isDarkTheme()) {
							viewHolder.avatar.setImageResource(R.drawable.default_avatar_dark);
						} else {
							viewHolder.avatar.setImageResource(R.drawable.default_avatar_light);
						}
					}
				} else {
					// Without participants the default avatar is shown, so a recycled row keeps no other avatar.
					viewHolder.avatar.setImageResource(appContext.themeManager.isDarkTheme() ? R.drawable.default_avatar_dark : R.drawable.default_avatar_light);
				}

				if (authorName == null) {
					authorName = conversation.author;
				}

				viewHolder.author.setText(authorName);

				Date date = conversation.date;
				// Dates from today show only the time; older ones show the date, both in the
				// device's default time zone. A missing date clears the text so a recycled row
				// does not keep an old time.
				if (date != null) {
					viewHolder.time.setVisibility(View.VISIBLE);
					if (DateFormatter.isSameDay(date, new Date())) {
						viewHolder.time.setText(DateFormatter.formatTime(appContext, date, TimeZone.getDefault()));
					} else {
						viewHolder.time.setText(DateFormatter.formatDate(appContext, date, TimeZone.getDefault()));
					}
				} else {
					viewHolder.time.setVisibility(View.VISIBLE);
					viewHolder.time.setText("");
				}

				// Colours are reapplied on every bind, so each row follows the current theme.
				if (appContext.themeManager.isDarkTheme())
				{
					viewHolder.title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
					viewHolder.time.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
					viewHolder.author.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
					viewHolder.shortContent.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
				}
				else
				{
					viewHolder.title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
					viewHolder.time.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
					viewHolder.author.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
					viewHolder.shortContent.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
				}

				String conversationTitle = conversation.title;
				// An empty or missing title hides the title view rather than leaving a blank line.
				if (conversationTitle != null && conversationTitle.length() > 0) {
					viewHolder.title.setVisibility(View.VISIBLE);
					viewHolder.title.setText(conversation.title);	
				} else {
					viewHolder.title.setVisibility(View.GONE);
				}

			} catch (Exception ex) {
				Logger.logException(ex);
			}
			return view;
		}
	}

	/**
	 * Finishes hideProgress by setting the bar to GONE only when the fade-out animation ends.
	 */
	public class HideProgressListener implements Animation.AnimationListener {

		public ProgressBar progressBar;

		public HideProgressListener(ProgressBar progressBar) {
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
