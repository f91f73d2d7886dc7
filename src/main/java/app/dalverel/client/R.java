package app.dalverel.client;

public final class R
{
    private R()
    {
        // This constructor is intentionally private to prevent instantiation.
    }
}
