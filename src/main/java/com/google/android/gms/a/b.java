package com.google.android.gms.a;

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

import com.google.android.gms.common.internal.m;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Forwards lifecycle calls to a delegate of type T that is created asynchronously. Calls made
 * before the delegate exists are queued with a rank and replayed in arrival order once it arrives.
 */
public abstract class b<T extends com.google.android.gms.a.a>
  {
    private T a;
    private Bundle b_3;
    private LinkedList<a> c;
    /**
     * Stores the new delegate, replays every queued callback in order, then empties the queue. The
     * pending saved state is dropped because the delegate now holds the state itself.
     */
    private final e<T> d_3 = new e<T>()
    {
      @Override
      public void a(T createdDelegate) {
        b.this.a = createdDelegate;
        Iterator<a> iterator = b.this.c.iterator();

        while(iterator.hasNext()) {
          a callback = iterator.next();
          callback.a(b.this.a);
        }

        b.this.c.clear();
        b.this.b_3 = null;
      }
    };

    // Drops queued callbacks from the end of the queue whose state is at or above the given one.
    private void a(int state) {
      // The trim only looks at the tail, so it stops at the first lower rank. For example, with
      // ranks 0, 2, 4, 5 queued, a call with 4 leaves 0 and 2.
      while(!c.isEmpty() && c.getLast().a() >= state) {
        c.removeLast();
      }

    }

    // Runs the callback right away when the delegate exists, otherwise queues it and requests the delegate.
    private void a(Bundle savedInstanceState, a callback) {
      if(a != null) {
        callback.a(a);
      } else {
        if(c == null) {
          c = new LinkedList<a>();
        }

        c.add(callback);
        // Saved state from several calls is merged so that b(Bundle) can hand it back if the state
        // is saved before the delegate exists.
        if(savedInstanceState != null) {
          if(b_3 == null) {
            b_3 = (Bundle)savedInstanceState.clone();
          } else {
            b_3.putAll(savedInstanceState);
          }
        }

        // The delegate is requested again on every call that finds it missing.
        this.a(this.d_3);
      }
    }

    /**
     * Builds the fallback view: an error message, plus a button only when the availability check
     * returns a resolution intent.
     */
    static void a(FrameLayout frameLayout, com.google.android.gms.common.b availability) {
      Context context = frameLayout.getContext();
      int errorCode = availability.a(context);
      String message = m.c(context, errorCode);
      String buttonText = m.e(context, errorCode);
      LinearLayout linearLayout = new LinearLayout(frameLayout.getContext());
      linearLayout.setOrientation(1);
      linearLayout.setLayoutParams(new android.widget.FrameLayout.LayoutParams(-2, -2));
      frameLayout.addView(linearLayout);
      TextView textView = new TextView(frameLayout.getContext());
      textView.setLayoutParams(new android.widget.FrameLayout.LayoutParams(-2, -2));
      textView.setText(message);
      linearLayout.addView(textView);
      Intent resolution = availability.b(context, errorCode, null);
      if(resolution != null) {
        Button button = new Button(context);
        button.setId(16908313);
        button.setLayoutParams(new android.widget.FrameLayout.LayoutParams(-2, -2));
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

    public static void b(FrameLayout frameLayout) {
      a(frameLayout, com.google.android.gms.common.b.a());
    }

    /**
     * Returns the container at once. Its children are replaced by the delegate's view when the
     * queued callback runs.
     */
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      FrameLayout frameLayout = new FrameLayout(inflater.getContext());
      this.a(savedInstanceState, new a()
      {
        @Override
        public int a() {
          return 2;
        }

        @Override
        public void a(com.google.android.gms.a.a createdDelegate) {
          frameLayout.removeAllViews();
          frameLayout.addView(b.this.a.a(inflater, container, savedInstanceState));
        }
      });
      // The request above may create the delegate synchronously. The fallback view is added only
      // if it did not.
      if(this.a == null) {
        this.a(frameLayout);
      }

      return frameLayout;
    }

    public T a() {
      return this.a;
    }

    public void a(Activity activity, Bundle attributes, Bundle savedInstanceState) {
      this.a(savedInstanceState, new a()
      {
        @Override
        public int a() {
          return 0;
        }

        @Override
        public void a(com.google.android.gms.a.a createdDelegate) {
          b.this.a.a(activity, attributes, savedInstanceState);
        }
      });
    }

    public void a(Bundle savedInstanceState) {
      this.a(savedInstanceState, new a()
      {
        @Override
        public int a() {
          return 1;
        }

        @Override
        public void a(com.google.android.gms.a.a createdDelegate) {
          b.this.a.a(savedInstanceState);
        }
      });
    }

    protected void a(FrameLayout frameLayout) {
      b(frameLayout);
    }

    protected abstract void a(e<T> listener);

    public void b() {
      this.a((Bundle)null, new a()
      {
        @Override
        public int a() {
          return 4;
        }

        @Override
        public void a(com.google.android.gms.a.a createdDelegate) {
          b.this.a.a();
        }
      });
    }

    /**
     * Before the delegate exists, the merged pending state is copied out so saved state survives
     * another save cycle.
     */
    public void b(Bundle outState) {
      if(this.a != null) {
        this.a.b(outState);
      } else if(this.b_3 != null) {
        outState.putAll(this.b_3);
      }

    }

    public void c() {
      this.a((Bundle)null, new a()
      {
        @Override
        public int a() {
          return 5;
        }

        @Override
        public void a(com.google.android.gms.a.a createdDelegate) {
          b.this.a.b();
        }
      });
    }

    public void d() {
      if(this.a != null) {
        this.a.c();
      } else {
        this.a(5);
      }

    }

    public void e() {
      if(this.a != null) {
        this.a.d();
      } else {
        this.a(4);
      }

    }

    public void f() {
      if(this.a != null) {
        this.a.e();
      } else {
        this.a(2);
      }

    }

    public void g() {
      if(this.a != null) {
        this.a.f();
      } else {
        this.a(1);
      }

    }

    public void h() {
      if(this.a != null) {
        this.a.g();
      }

    }

    /**
     * The rank returned by a() orders queued calls for trimming. The values used are 0, 1, 2, 4
     * and 5.
     */
    private interface a {
      int a();

      void a(com.google.android.gms.a.a delegate);
    }
  }
