/*
 * A statistics card row pairing a display label with its value text.
 */
package app.forum.data;

/**
 * A label and value row of the statistics card.
 */
public class StatisticRow
{
    public String label;
    public String value;
}
