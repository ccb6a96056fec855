package cz.zenrario.mobiles5;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class ActDocument extends ActProdSel implements
    OnHeaderListGetValueListener,
    OnHeaderListGetColorListener,
    AdapterView.OnItemLongClickListener {

  public static final int REQ_ADDSUBLN  = 1;

  /**
   * Request codes must stay distinct from REQ_ADDSUBLN so activity results can be told apart.
   */
  private static final int REQ_HDR = 0;

  // Cache for SkladSkPoz.Config
  private HashMap<String, SkladSkPozConfig> mapCfgSkPoz = new HashMap<>();
  private SkladSkPozConfig cfgSkPozTo = new SkladSkPozConfig();

  private int maxPoradi = 0;

  private ODoklad  hdrData = new ODoklad();                                           // Header pro hlavni hlavicku

  private HashMap<String, Double>    mapSkPos   = new HashMap<>();
  private HashMap<String, ArrayList<ODokladPolozkaDetail>> mapLnDetail = new HashMap<>();
  private ArrayList<ODokladBalik>    arrPack    = new ArrayList<>();

  private String strSpecLineIN = "";

  private TextView tvLineCnt = null;
  private TextView tvMJCnt   = null;
  private TextView tvNetPrice= null;
  private TextView tvTotPrice= null;

  public DlgNumpad numPad      = null;
  private DlgSkPosMove dlgSkPosMove = null;

  private AlertDialog afterInitDlg = null;

  private boolean specialniRezim = false;


  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    // Select DATA from original Dialog
    if (numPad != null) {
      // The old instance is kept only to copy its state into a new dialog built for the new
      // configuration, so the edited line survives rotation.
      DlgNumpad numPadOld = numPad;
      numPad = new DlgNumpad(this, null);
      // Sync state
      numPad.artikl = numPadOld.artikl;
      numPad.docLine = numPadOld.docLine;
      numPad.docHdr = numPadOld.docHdr;
      numPad.arrDocDetails = numPadOld.arrDocDetails;
      numPad.mapSubLnDetail = numPadOld.mapSubLnDetail;
    }

  }

  private DialogInterface.OnDismissListener onDismissAndCheckAutoclose = new DialogInterface.OnDismissListener() {
    @Override
    public void onDismiss(DialogInterface buttonView) {
      // Check if we need to autoclose document
      if (!checkAutoClose()){
        // Editing and scanning are re-enabled only when checkAutoClose returns false; otherwise
        // this listener does nothing more.
        enableEDITSCANOnDismiss.onDismiss(buttonView);
      }

    }
  };

  private View.OnClickListener onPodpisClick = new View.OnClickListener(){
    @Override
    public void onClick(View v) {
      // Null is passed here; the signature editor is opened from the button.
      editSignature(null);
    }
  };

  private View.OnClickListener onHeaderClick = new View.OnClickListener(){
    @Override
    public void onClick(View v) {
      fillHeaderData();
    }
  };


}
