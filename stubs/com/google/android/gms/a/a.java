// Stand-in for the Play services lifecycle delegate: the calls the deferred lifecycle helper b forwards to it.
package com.google.android.gms.a;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A delegate that receives the lifecycle of its host: inflate (0), create (1), view (2),
 * start (4), resume (5) and their counterparts.
 */
public interface a {

    void a(Activity activity, Bundle attributes, Bundle savedInstanceState);

    void a(Bundle savedInstanceState);

    View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    void a();

    void b();

    void c();

    void d();

    void e();

    void f();

    void g();

    void b(Bundle outState);
}
