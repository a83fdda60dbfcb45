package com.telvator.bfglib.zendesk;

/**
 * A screen that shows a loading indicator while help-desk work runs.
 */
public interface LoadingIndicatorOwner
{
    void showLoadingIndicator();

    void dismissLoadingIndicator();
}
