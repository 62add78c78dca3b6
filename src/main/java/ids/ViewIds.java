/*
 * Constants that alias R.id values so code can look up the same view under several names. Because
 * several constants share one id, findViewById with any alias of a group returns the same view.
 */
package ids;

import br.newm.afvconsorcio.R;

/**
 * View ids looked up by the holders, the acceptance screens and dialog and the quota lists.
 * emptyText and txv_empty are the view each screen renumbers to ListFragment's
 * empty id (0x00ff0001), so they are the layouts' internalEmpty; fadeLayout and fade_container
 * are listContainer, contentLayout and content_container are progressContainer.
 */
public final class ViewIds {

    /**
     * Both empty-view names resolve to the same id, so a layout needs just one view with
     * internalEmpty for either lookup to find it.
     */
    public static final int emptyText = R.id.internalEmpty;
    public static final int txv_empty = R.id.internalEmpty;
    /**
     * Three names for one id; a layout must declare listContainer for any of them to resolve.
     */
    public static final int listContainer = R.id.listContainer;
    public static final int fadeLayout = R.id.listContainer;
    public static final int fade_container = R.id.listContainer;
    /**
     * Likewise three names for progressContainer.
     */
    public static final int progressContainer = R.id.progressContainer;
    public static final int contentLayout = R.id.progressContainer;
    public static final int content_container = R.id.progressContainer;
    public static final int headerText = R.id.headerText;
    public static final int edt_pesquisa = R.id.edt_pesquisa;
    public static final int spinner_pesquisa = R.id.spinner_pesquisa;
    public static final int txv_valor_total_footer = R.id.txv_valor_total_footer;

    /**
     * The terms dialog is looked up through these; the tests find its web view, accept button and
     * e-mail field by them.
     */
    public static final int progressBar = R.id.progressBar;
    public static final int acceptButton = R.id.acceptButton;
    public static final int emailInput = R.id.emailInput;
    public static final int webView = R.id.webView;
    public static final int closeButton = R.id.closeButton;

    public static final int nameView = R.id.nameView;
    public static final int titleText = R.id.titleText;
    public static final int firstText = R.id.firstText;
    public static final int secondText = R.id.secondText;
    public static final int thirdText = R.id.thirdText;
    public static final int plainText = R.id.plainText;
    public static final int lastText = R.id.lastText;
    public static final int label4 = R.id.label4;
    public static final int label5 = R.id.label5;
    public static final int label7 = R.id.label7;
    public static final int container = R.id.container;

    /**
     * Private so the class is only a holder of static constants.
     */
    private ViewIds() {
    }
}
