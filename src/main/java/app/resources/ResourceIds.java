package app.resources;

/**
 * Holds three fixed integer resource ids as compile-time constants.
 */
public abstract class ResourceIds
{

	public static final int resIdFirst = 2131296502;
	public static final int resIdSecond = 2131296767;
	public static final int resIdThird = 2131296887;

}
