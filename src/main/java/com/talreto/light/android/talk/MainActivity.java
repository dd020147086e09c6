/*
 * Activity that inflates activity_mainz, installs its toolbar as the support action bar and links
 * a navigation drawer toggle to that toolbar.
 */
package com.talreto.light.android.talk;

import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.talreto.light.R;

public class MainActivity extends AppCompatActivity {
    private DrawerLayout drawerLayout;



    private Toolbar toolbar;
    public MainActivity (){
        NavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener = new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                drawerLayout.closeDrawers();
                return true;
            }
        };
    }



    private void setupDrawer(){
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle is built with the toolbar field, so that field must already be assigned; both
        // accessibility strings are app_name.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this,drawerLayout,toolbar,R.string.app_name,R.string.app_name);
        drawerLayout.setDrawerListener(drawerToggle);
        // Sets the toggle icon to match the drawer's current open or closed state.
        drawerToggle.syncState();



    }

    private void setupToolbar(){
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Called last, after toolbar is assigned and set as the action bar, because setupDrawer
        // needs that toolbar.
        setupDrawer();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mainz);
        setupToolbar();
     }
}
