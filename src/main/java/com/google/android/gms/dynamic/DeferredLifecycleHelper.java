/*
 * Lets a host's lifecycle calls reach a delegate that a subclass creates later through
 * createDelegate. Each public lifecycle method calls the delegate directly once it exists; while
 * it is still null, the call is wrapped in a ranked QueuedCall and the delegate is requested
 * again. When the listener receives the delegate, it replays the queue and clears it. The teardown
 * methods, onPause through onDestroy, never queue anything: they drop queued calls of equal or
 * higher rank, so a start followed by a stop before the delegate arrives leaves nothing to replay.
 * Saved state passed in while waiting is merged into one Bundle, which onSaveInstanceState hands
 * back.
 */
package com.google.android.gms.dynamic;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.internal.ConnectionErrorMessages;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Forwards lifecycle calls to a delegate of type T that is created asynchronously. Calls made
 * before the delegate exists are queued with a rank and replayed in arrival order once it arrives.
 */
public abstract class DeferredLifecycleHelper<T extends LifecycleDelegate>
  {
    /**
     * Null until the listener receives the delegate; every lifecycle method checks it to choose
     * between a direct call and the queue.
     */
    private T delegate;
    /**
     * Merge of every non-null savedInstanceState seen while the delegate was missing; set back to
     * null once the delegate arrives.
     */
    private Bundle savedState;
    /**
     * Created by runOrQueue on the first call that has to wait, and filled only there, in arrival
     * order.
     */
    private LinkedList<QueuedCall> queuedCalls;
    /**
     * Stores the new delegate, replays every queued callback in order, then empties the queue. The
     * pending saved state is dropped because the delegate now holds the state itself.
     */
    private final OnDelegateCreatedListener<T> onDelegateCreatedListener = new OnDelegateCreatedListener<T>()
    {
      @Override
      public void onDelegateCreated(T createdDelegate) {
        // Set before the replay because the queued callbacks read this field, not the argument
        // passed to run.
        delegate = createdDelegate;
        Iterator<QueuedCall> iterator = queuedCalls.iterator();

        while(iterator.hasNext()) {
          QueuedCall callback = iterator.next();
          callback.run(delegate);
        }

        // Emptied only after every call has run, so the loop above sees the whole queue.
        queuedCalls.clear();
        savedState = null;
      }
    };

    // Drops queued callbacks from the end of the queue whose state is at or above the given one.
    private void trimQueue(int state) {
      // The trim only looks at the tail, so it stops at the first lower rank. For example, with
      // ranks 0, 2, 4, 5 queued, a call with 4 leaves 0 and 2.
      while(!queuedCalls.isEmpty() && queuedCalls.getLast().getState() >= state) {
        queuedCalls.removeLast();
      }

    }

    // Runs the callback right away when the delegate exists, otherwise queues it and requests the delegate.
    private void runOrQueue(Bundle savedInstanceState, QueuedCall callback) {
      if(delegate != null) {
        callback.run(delegate);
      } else {
        if(queuedCalls == null) {
          queuedCalls = new LinkedList<QueuedCall>();
        }

        // Appended at the tail; trimQueue removes only from the tail, so the newest calls are
        // undone first.
        queuedCalls.add(callback);
        // Saved state from several calls is merged so that onSaveInstanceState can hand it back if the state
        // is saved before the delegate exists.
        if(savedInstanceState != null) {
          if(savedState == null) {
            // Cloned so that later merges write into this copy and never into the caller's Bundle.
            savedState = (Bundle)savedInstanceState.clone();
          } else {
            savedState.putAll(savedInstanceState);
          }
        }

        // The delegate is requested again on every call that finds it missing.
        createDelegate(onDelegateCreatedListener);
      }
    }

    /**
     * Builds the fallback view: an error message, plus a button only when the availability check
     * returns a resolution intent.
     */
    static void showGooglePlayUnavailableMessage(FrameLayout frameLayout, GoogleApiAvailability availability) {
      Context context = frameLayout.getContext();
      // One error code drives the message, the button text and the resolution intent below.
      int errorCode = availability.isGooglePlayServicesAvailable(context);
      String message = ConnectionErrorMessages.getErrorMessage(context, errorCode);
      String buttonText = ConnectionErrorMessages.getErrorDialogButtonMessage(context, errorCode);
      // The message and the optional button are stacked vertically inside the given frame.
      LinearLayout linearLayout = new LinearLayout(frameLayout.getContext());
      linearLayout.setOrientation(LinearLayout.VERTICAL);
      linearLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
      frameLayout.addView(linearLayout);
      TextView textView = new TextView(frameLayout.getContext());
      textView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
      textView.setText(message);
      linearLayout.addView(textView);
      Intent resolution = availability.getErrorResolutionIntent(context, errorCode, null);
      if(resolution != null) {
        Button button = new Button(context);
        button.setId(android.R.id.button1);
        button.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        button.setText(buttonText);
        linearLayout.addView(button);
        button.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            try {
              context.startActivity(resolution);
            } catch (ActivityNotFoundException exception) {
              // A missing handler for the resolution is logged rather than thrown from the click.
              Log.e("DeferredLifecycleHelper", "Failed to start resolution intent", exception);
            }
          }
        });
      }

    }

    public static void showGooglePlayUnavailableMessage(FrameLayout frameLayout) {
      // Uses the shared GoogleApiAvailability instance for the check.
      showGooglePlayUnavailableMessage(frameLayout, GoogleApiAvailability.getInstance());
    }

    /**
     * Returns the container at once. Its children are replaced by the delegate's view when the
     * queued callback runs.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // Built from the inflater's context, so the fallback view and the delegate's view use the
      // same context.
      FrameLayout frameLayout = new FrameLayout(inflater.getContext());
      runOrQueue(savedInstanceState, new QueuedCall()
      {
        @Override
        public int getState() {
          // Rank 2: onDestroyView's trim removes this call, together with any onStart or onResume
          // queued behind it.
          return 2;
        }

        @Override
        public void run(LifecycleDelegate createdDelegate) {
          // Clears the fallback message first, so only the delegate's view is shown.
          frameLayout.removeAllViews();
          frameLayout.addView(delegate.onCreateView(inflater, container, savedInstanceState));
        }
      });
      // The request above may create the delegate synchronously. The fallback view is added only
      // if it did not.
      if(delegate == null) {
        handleGooglePlayUnavailable(frameLayout);
      }

      return frameLayout;
    }

    /**
     * Null until the delegate has been created.
     */
    public T getDelegate() {
      return delegate;
    }

    public void onInflate(Activity activity, Bundle attributes, Bundle savedInstanceState) {
      runOrQueue(savedInstanceState, new QueuedCall()
      {
        @Override
        public int getState() {
          // Rank 0, the lowest: no trim in this class removes it, because the smallest trim value
          // used is 1.
          return 0;
        }

        @Override
        public void run(LifecycleDelegate createdDelegate) {
          delegate.onInflate(activity, attributes, savedInstanceState);
        }
      });
    }

    public void onCreate(Bundle savedInstanceState) {
      runOrQueue(savedInstanceState, new QueuedCall()
      {
        @Override
        public int getState() {
          // Rank 1: removed by onDestroy's trim along with every higher-ranked call queued after
          // it.
          return 1;
        }

        @Override
        public void run(LifecycleDelegate createdDelegate) {
          delegate.onCreate(savedInstanceState);
        }
      });
    }

    /**
     * Hook called by onCreateView while the delegate is still missing; by default it shows the
     * availability message.
     */
    protected void handleGooglePlayUnavailable(FrameLayout frameLayout) {
      showGooglePlayUnavailableMessage(frameLayout);
    }

    /**
     * Must end in listener.onDelegateCreated, possibly synchronously, which onCreateView checks
     * for. It is called again for every call made while the delegate is missing, so it may run
     * several times before the listener fires.
     */
    protected abstract void createDelegate(OnDelegateCreatedListener<T> listener);

    public void onStart() {
      runOrQueue(null, new QueuedCall()
      {
        @Override
        public int getState() {
          // Rank 4: onStop's trim removes it, and also a queued onResume (rank 5) behind it.
          return 4;
        }

        @Override
        public void run(LifecycleDelegate createdDelegate) {
          delegate.onStart();
        }
      });
    }

    /**
     * Before the delegate exists, the merged pending state is copied out so saved state survives
     * another save cycle.
     */
    public void onSaveInstanceState(Bundle outState) {
      if(delegate != null) {
        delegate.onSaveInstanceState(outState);
      } else if(savedState != null) {
        outState.putAll(savedState);
      }

    }

    public void onResume() {
      runOrQueue(null, new QueuedCall()
      {
        @Override
        public int getState() {
          // Rank 5, the highest; onPause's trim removes only calls of this rank.
          return 5;
        }

        @Override
        public void run(LifecycleDelegate createdDelegate) {
          delegate.onResume();
        }
      });
    }

    public void onPause() {
      if(delegate != null) {
        delegate.onPause();
      } else {
        // Drops a queued onResume, so a delegate created later does not replay it.
        trimQueue(5);
      }

    }

    public void onStop() {
      if(delegate != null) {
        delegate.onStop();
      } else {
        // Drops a queued onStart and anything queued after it, such as onResume.
        trimQueue(4);
      }

    }

    public void onDestroyView() {
      if(delegate != null) {
        delegate.onDestroyView();
      } else {
        // With ranks 0, 1, 2, 4 queued, this leaves 0 and 1: onInflate and onCreate survive, while
        // the view and later calls go.
        trimQueue(2);
      }

    }

    public void onDestroy() {
      if(delegate != null) {
        delegate.onDestroy();
      } else {
        // Leaves at most a queued onInflate at the head, since only rank 0 is below 1.
        trimQueue(1);
      }

    }

    public void onLowMemory() {
      // Never queued or trimmed; before the delegate exists, this call has no effect.
      if(delegate != null) {
        delegate.onLowMemory();
      }

    }

    /**
     * The rank returned by getState() orders queued calls for trimming. The values used are 0, 1, 2, 4
     * and 5.
     */
    private interface QueuedCall {
      int getState();

      void run(LifecycleDelegate delegate);
    }
  }
