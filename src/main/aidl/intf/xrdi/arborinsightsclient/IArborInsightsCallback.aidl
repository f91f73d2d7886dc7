package intf.xrdi.arborinsightsclient;

// Declares the hand-written IArborInsightsCallback.java for IArborInsightsClient's import; not generated.
interface IArborInsightsCallback
{
    oneway void onEvent(int level, String message);
}
