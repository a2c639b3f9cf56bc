/*
 * Hosts a child ForumBrowseFragment2 in the forum_browse_root layout and passes it the module id
 * plus the ForumId taken from this fragment's own arguments. onCreateView stores the module id
 * before onActivityCreated posts the child transaction, so the runnable sees the value already
 * set. On resume the fragment registers itself with MainActivity through a FragmentAttachListener.
 */
package app.forum.account;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.util.Logger;
import app.main.listener.FragmentAttachListener;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.news.console.games.hitech.R;

public class ForumBrowseFragment extends Fragment {

    public ApplicationContext appContext;
    /**
     * Read from the ModuleId argument in onCreateView and forwarded to the child under the same
     * key.
     */
    public long moduleId;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			// Add the browse fragment unless it is already attached
			// Posting the add, even with zero delay, runs it after this lifecycle callback
			// returns. The isAdded check covers the fragment being detached before the runnable
			// runs.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!isAdded()) {
						return;
					}
					FragmentManager fragmentManager = getChildFragmentManager();
					ForumBrowseFragment2 fragment2 = null;
					// The tag lookup keeps any child the child fragment manager already holds,
					// such as a retained one after recreation, so a second browse child is not
					// added on top of it.
					Fragment fragment = fragmentManager.findFragmentByTag("ForumBrowseFragment");
					if (fragment == null) {
						fragment2 = new ForumBrowseFragment2();
						Bundle arguments = new Bundle();
						arguments.putLong("ModuleId", moduleId);
						arguments.putString("ForumId", getArguments().getString("ForumId"));
						fragment2.setArguments(arguments);
						fragment2.setRetainInstance(true);

						FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
						fragmentTransaction.replace(R.id.forum_browse_root_frame, fragment2, "ForumBrowseFragment");
						fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
						fragmentTransaction.commit();
					}
				}
			}, 0);
		} catch (Exception ex) {
			Logger.logException(ex);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		moduleId = getArguments().getLong("ModuleId");
		return inflater.inflate(R.layout.forum_browse_root, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			// Both casts throw when the host is not a MainActivity; the exception is caught and
			// logged, and the activity's listener is left unchanged.
			setMenuVisibility(true);

			// Update Activity Attach Context
			((MainActivity)getActivity()).setFragmentAttachListener(new FragmentAttachListener(((MainActivity)getActivity()), ForumBrowseFragment.this));

		} catch (Exception ex) {
			Logger.logException(ex);
		}
	}
}
