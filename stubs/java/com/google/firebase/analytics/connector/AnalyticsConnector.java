// Stand-in for Firebase's AnalyticsConnector interface, which no registry serves; the connector
// implements it and the code here calls none of its members.
package com.google.firebase.analytics.connector;

public interface AnalyticsConnector
{
}
