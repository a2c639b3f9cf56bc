package app.feed.list;

import androidx.fragment.app.Fragment;

/**
 * A pager fragment on the home screen. Article lists only check whether it is their parent
 * (they then keep the toolbar and title to it).
 */
public class HomePagerFragment extends Fragment {
}
