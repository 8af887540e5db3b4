package action;

/** A screen transition (none are used: only null is passed). */
public class TapAction
{
}
