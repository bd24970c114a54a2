package net.garrimex.core.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.garrimex.utils.ResResolver;

import java.lang.reflect.Constructor;
import java.lang.reflect.ParameterizedType;

/**
 * A screen of the customer-service part: it inflates getLayout(), makes its presenter P (whose
 * constructor takes the fragment), hands it the arguments and then lets it bind its views.
 */
public abstract class BaseFragment<P> extends Fragment {
    protected P mPresenter;
    private View mRootView;

    protected abstract int getLayout();

    protected abstract void initEventAndData(View rootView);

    protected void getBundleBeforeDataPrepared(Bundle bundle) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ResResolver.init(inflater.getContext());
        mRootView = inflater.inflate(getLayout(), container, false);
        mPresenter = createPresenter();
        getBundleBeforeDataPrepared(getArguments());
        initEventAndData(mRootView);
        return mRootView;
    }

    @SuppressWarnings("unchecked")
    private P createPresenter() {
        Class<?> type = (Class<?>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        for (Constructor<?> constructor : type.getConstructors()) {
            if (constructor.getParameterCount() == 1 && constructor.getParameterTypes()[0].isInstance(this)) {
                try {
                    return (P) constructor.newInstance(this);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot make " + type, e);
                }
            }
        }
        throw new IllegalStateException(type + " has no constructor taking " + getClass());
    }

    /** The view of this screen whose id has the given name. */
    @SuppressWarnings("unchecked")
    protected <T extends View> T get(String idName) {
        return (T) mRootView.findViewById(ResResolver.getViewId(idName));
    }
}
