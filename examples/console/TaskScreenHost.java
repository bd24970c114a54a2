package console;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import net.garrimex.core.util.bus.EventBus;
import net.garrimex.data.event.UpdateTitleEvent;
import net.garrimex.ui.task.detail.TaskDetailFragment;

/**
 * A host of the customer-service task screen, as a caller of the library has one: it shows
 * TaskDetailFragment for the task code of its intent ("task_code") and takes its title from
 * UpdateTitleEvent.
 */
public class TaskScreenHost extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(View.generateViewId());
        setContentView(container);
        EventBus.getDefault().register(this);
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putString("task_code", getIntent().getStringExtra("task_code"));
            getFragmentManager().beginTransaction().add(container.getId(), TaskDetailFragment.newInstance(args)).commitNow();
        }
    }

    public void onEvent(UpdateTitleEvent event) {
        setTitle(event.title);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
