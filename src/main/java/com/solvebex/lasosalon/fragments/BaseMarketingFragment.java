/*
 * Marketing screens extend this and must reload their content on request.
 */
package com.solvebex.lasosalon.fragments;

public abstract class BaseMarketingFragment extends Fragment {

    public abstract void reloadContent();
}
