/*
 * Callback from a popup: the chosen command code with an optional extra, and a close notice.
 */
package belnelix.com.segurphone;

public interface PopupListener
{
    public static final int CMD_YES = 0;
    public static final int CMD_NO = 1;
    public static final int CMD_LAST = CMD_NO;

    public void onCommand(int nCommand, Object extra);
    public void onClose();
}
