package ak.im.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;

/**
 * A fragment that builds its content only when it is first shown: its view starts as a
 * ViewStub of getViewStubLayoutResource(), inflated once the fragment is visible (as a pager
 * tab that the user opens), and then handed to onCreateViewAfterViewStubInflated.
 */
public abstract class LazyBaseFragment extends Fragment {

    protected final String TAG = getClass().getSimpleName();

    private ViewStub viewStub;
    private boolean inflated;

    protected abstract int getViewStubLayoutResource();

    protected abstract void onCreateViewAfterViewStubInflated(View view);

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        viewStub = new ViewStub(inflater.getContext(), getViewStubLayoutResource());
        root.addView(viewStub, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        inflated = false;
        if (getUserVisibleHint()) {
            inflateStub();
        }
        return root;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            inflateStub();
        }
    }

    private void inflateStub() {
        if (inflated || viewStub == null) {
            return;
        }
        inflated = true;
        onCreateViewAfterViewStubInflated(viewStub.inflate());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewStub = null;
        inflated = false;
    }
}
