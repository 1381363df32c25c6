/*
 * Shows a QR code built from the "qrcode" intent extra and lets the user stop following the
 * terminal named in the other extras. When the "isowner" extra is 1, initViews fetches the
 * terminal's user list into terminalUsers, and that list later decides what the confirm dialog
 * does. A non-owner, or an owner with an empty list, deletes the terminal directly. An owner with
 * users must first pick a new owner from contact-resolved names, and the handler deletes the
 * terminal once that request returns result code zero. After a successful delete the activity
 * raises GlobalState.terminalListChanged, sets result 300 and finishes.
 */
package com.selravan.kidsys.activity;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.ContactsContract.PhoneLookup;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selravan.kidsys.R;
import com.selravan.kidsys.extra.DensityUtil;
import com.selravan.kidsys.extra.GlobalState;
import com.selravan.kidsys.extra.NetworkHelper;
import com.selravan.kidsys.extra.ResultHandler;
import com.selravan.kidsys.extra.ToastUtil;
import com.selravan.kidsys.extra.net.ChangeTerminalOwnerParams;
import com.selravan.kidsys.extra.net.DeleteTerminalParams;
import com.selravan.kidsys.extra.net.GetUserTerminalListParams;
import com.selravan.kidsys.extra.net.GetUserTerminalListResult;
import com.selravan.kidsys.view.WaitDialog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.ArrayList;
import java.util.List;

public class PersonQRCodeActivity extends AutoLoginActivity implements OnClickListener {
    
    /**
     * Shown before a delete or owner-change request and dismissed in the handler, so it must exist
     * before any of those requests are sent.
     */
    private WaitDialog waitDialog;
    TextView titleView;
    ImageView backButton;
    ImageView qrCodeImage;
    private String terminalId;
    private String terminalName;
    /**
     * Read from the "isowner" extra with default 0; only the value 1 takes the owner path in
     * initViews and in the confirm dialog.
     */
    private int isOwner;
    private String imei;
    /**
     * Stays null until a user-list response with result code zero arrives, and the handler turns a
     * missing list into an empty one, so null means "not loaded yet" and empty means "no other
     * users".
     */
    private List<String> terminalUsers;
    
    /**
     * Returns one entry per input number, in the same order, so a position in the result also
     * indexes phoneNumberList; each number is looked up through PhoneLookup for DISPLAY_NAME, and
     * the raw number is kept when nothing matches. For example, ["123","456"] with only 123 in the
     * contacts gives [its display name, "456"].
     */
    private List<String> resolveContactNames(List<String> phoneNumberList) {
        List<String> contactNames = new ArrayList<String>();
        String name = "";
        for (int i = 0; i < phoneNumberList.size(); i++ ) {
            // Uri.encode escapes characters such as '+' so the number forms a single path segment
            // of the filter URI.
            Uri phoneNumberUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumberList.get(i)));
            Cursor cursor = getContentResolver().query(phoneNumberUri, new String[] { PhoneLookup.DISPLAY_NAME }, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
                contactNames.add(name);
            } else
                contactNames.add(phoneNumberList.get(i));
        }
        return contactNames;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personqrcode);
        initViews();
        // Built after initViews; initViews may already send the user-list request, but the handler
        // branch for that response never touches waitDialog.
        waitDialog = new WaitDialog(PersonQRCodeActivity.this, R.style.wait_dialog);
        // Keeps the wait dialog up while a request is in flight instead of letting a stray tap
        // hide it.
        waitDialog.setCanceledOnTouchOutside(false);
    }
    
    private void initViews() {
        terminalId = this.getIntent().getStringExtra("terminalId");
        terminalName = this.getIntent().getStringExtra("terminalName");
        isOwner = this.getIntent().getIntExtra("isowner", 0);
        imei = this.getIntent().getStringExtra("imei");
        
        findViewById(R.id.cancelAttention_button).setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                CancelAttentionDialog dialog = new CancelAttentionDialog(PersonQRCodeActivity.this);
                dialog.show();
            }
        });
        backButton = (ImageView) findViewById(R.id.title_bar_left_iv);
        backButton.setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.title_bar_name);
        titleView.setText("我的二维码");
        qrCodeImage = (ImageView) findViewById(R.id.person2dCodeImage);
        // If encoding throws WriterException, the stack trace is printed and the image keeps no QR
        // background.
        try {
            qrCodeImage.setBackgroundDrawable(new BitmapDrawable(createQrBitmap(this.getIntent().getExtras()
                .getString("qrcode"))));
        } catch (WriterException e) {
            e.printStackTrace();
        }
        // Only owners need the user list, because it is used only to choose between deleting
        // directly and handing over ownership.
        if (isOwner == 1)
            NetworkHelper.requestIfEnabled(handler, new GetUserTerminalListParams(
                GlobalState.userKey, GlobalState.userId, terminalId), this);
        
    }

    /**
     * Callers show waitDialog before calling this; the response is handled in the handler, which
     * dismisses the dialog.
     */
    private void deleteTerminal() {
        NetworkHelper.requestIfEnabled(handler, new DeleteTerminalParams(GlobalState.userKey,
            GlobalState.userId, terminalId), this);
    }
    
    private void showChangeOwnerDialog() {
        // userNames runs parallel to terminalUsers, so a clicked position maps straight back to
        // the raw entry sent to the server.
        final List<String> userNames = resolveContactNames(terminalUsers);
        final Dialog dialog = new Dialog(PersonQRCodeActivity.this, R.style.list_dialog);
        LayoutInflater inflater = LayoutInflater.from(PersonQRCodeActivity.this);
        View contentView = inflater.inflate(R.layout.dialog_list, null);
        dialog.setContentView(contentView);
        // A transparent window background lets the dialog_list layout draw its own shape instead
        // of the default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ListView dialogListView = (ListView) contentView.findViewById(R.id.dialog_listview);
        dialogListView.setAdapter(new TerminalListAdapter(userNames));
        dialogListView.setOnItemClickListener(new OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                waitDialog.show();
                // Sends the raw terminalUsers entry, not the resolved display name, as the new
                // owner.
                ChangeTerminalOwnerParams params = new ChangeTerminalOwnerParams(GlobalState.userKey, GlobalState.userId, terminalId, imei, terminalUsers.get(position));
                NetworkHelper.requestIfEnabled(handler, params, PersonQRCodeActivity.this);
            }
        });
        
        Button dialogDismiss = (Button) contentView.findViewById(R.id.dialog_dismiss);
        dialogDismiss.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        TextView dialogTitle = (TextView) contentView.findViewById(R.id.dialog_title);
        dialogTitle.setText("请指定新的管理员");
        dialog.show();
    }

    /**
     * Field initializer, so the handler exists before onCreate runs and before any request refers
     * to it.
     */
    private ResultHandler handler = new ResultHandler() {

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            String result = null;
            switch (msg.what) {
                case 1007: {
                    waitDialog.dismiss();
                    result = (String) msg.obj;
                    // A null result is shown as a connection problem; a non-zero result code only
                    // dismisses the wait dialog and leaves the user on this screen.
                    if (result != null) {
                        if (NetworkHelper.getResultCode(result) == 0) {
                            GlobalState.terminalListChanged = true;
                            // Result code 300, together with GlobalState.terminalListChanged, is
                            // what the calling screen can check after this activity finishes.
                            setResult(300);
                            finish();
                        }
                    } else
                        ToastUtil.showShort(getApplicationContext(), "请检查网络连接");
                }
                
                break;
                case 1046:
                    result = (String) msg.obj;
                    // A failed or non-zero response leaves terminalUsers null, so the confirm
                    // dialog will ask the user to retry and request the list again.
                    if (result != null && NetworkHelper.getResultCode(result) == 0) {
                        GetUserTerminalListResult terminalListResult = NetworkHelper.parseResult(
                            GetUserTerminalListResult.class, result);
                        terminalUsers = terminalListResult.terminaluserlist;
                        if (terminalUsers == null)
                            terminalUsers = new ArrayList<String>();
                    }
                    break;
                case 1038:
                    result = (String) msg.obj;
                    // On success the wait dialog stays up and the flow continues straight into
                    // deleteTerminal; otherwise the toast tells a missing response apart from a
                    // server-side failure.
                    if (result != null && NetworkHelper.getResultCode(result) == 0)
                        deleteTerminal();
                    else {
                        waitDialog.dismiss();
                        ToastUtil.showShort(getApplicationContext(), result == null ? "请检查网络连接" : "请稍后重试");
                    }
                    break;
            }
        }
    };
    
    /**
     * Non-static inner class, so it reads the activity's terminalName, isOwner, terminalUsers and
     * handler directly.
     */
    public class CancelAttentionDialog extends Dialog {

        Context context;
        TextView messageView;
        Button sureButton;
        Button cancelButton;
        
        public CancelAttentionDialog(Context context) {
            super(context);
            this.context = context;
        }
        
        /**
         * Must run after setContentView in onCreate; the width is the display width minus 100 px,
         * e.g. 1080 gives 980.
         */
        public void configureWindow() {
            Window dialogWindow = getWindow();
            dialogWindow.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            WindowManager m = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display d = m.getDefaultDisplay();
            lp.width = d.getWidth() - 100;
            dialogWindow.setAttributes(lp);
            dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); 
        }
        
        public void initWidgets() {
            messageView = (TextView) findViewById(R.id.myTerminal);
            messageView.setText("是否取消关注" + terminalName + "?");
            sureButton = (Button) findViewById(R.id.sureBtn);
            sureButton.setOnTouchListener(new OnTouchListener() {
                
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Acts only on ACTION_UP and returns false, so the button still gets its
                    // normal touch handling.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        dismiss();
                        if (isOwner == 1) {
                            // The list has not arrived yet, so the list request is sent again and
                            // the user has to tap the button again once it loads.
                            if (terminalUsers == null) {
                                ToastUtil.showShort(getApplicationContext(), "请稍后重试");
                                NetworkHelper.requestIfEnabled(handler, new GetUserTerminalListParams(GlobalState.userKey,
                                    GlobalState.userId, terminalId), PersonQRCodeActivity.this);
                            } else {
                                // An owner with no other users can delete directly; otherwise
                                // ownership must go to one of them first.
                                if (terminalUsers.isEmpty()) {
                                    waitDialog.show();
                                    deleteTerminal();
                                } else {
                                    showChangeOwnerDialog();
                                }
                            }
                        }
                        else {
                            waitDialog.show();
                            deleteTerminal();
                        }
                    }
                    // Returning false lets the touch event reach the button's default handling.
                    return false;
                }
            });
            
            cancelButton = (Button) findViewById(R.id.cancelBtn);
            cancelButton.setOnTouchListener(new OnTouchListener() {
                
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        dismiss();
                    }
                    return false;
                }
            });
        }
        
        /**
         * requestWindowFeature has to come before setContentView, and configureWindow and
         * initWidgets need the inflated content, so this order is required.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_cancelterminal);
            configureWindow();
            initWidgets();
        }
        
    }
    
    /**
     * Requests a 300x300 QR matrix and copies it row-major into ARGB pixels, so pixel (row i,
     * column j) goes to index i*width+j; for a 300-wide matrix, row 2, column 5 is index 605. Set
     * modules become opaque black, and unset ones stay 0, which is fully transparent.
     */
    public Bitmap createQrBitmap(String text) throws WriterException {
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix matrix = writer.encode(text, BarcodeFormat.QR_CODE, 300, 300);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixel = new int[width * height];
        for (int i = 0; i < height; i++ ) {
            for (int j = 0; j < width; j++ ) {
                if (matrix.get(j, i))
                    pixel[i * width + j] = 0xff000000;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixel, 0, width, 0, 0, width, height);
        return bitmap;
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_bar_left_iv:
                finish();
                break;
            default:
                break;
        }
    }
    /**
     * Lists resolved user names for the change-owner dialog; clicks are handled by position, so
     * getItemId is never consulted.
     */
    private class TerminalListAdapter extends BaseAdapter {
        private List<String> userNames;

        public TerminalListAdapter(List<String> userNames) {
            this.userNames = userNames;
        }

        @Override
        public int getCount() {
            return userNames.size();
        }

        @Override
        public Object getItem(int position) {
            return userNames.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Layout tweaks happen only when a row is first inflated; recycled rows get back their
            // holder from the view tag with those tweaks already applied.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(getApplicationContext(), R.layout.dialog_listview_item, null);
                holder.iconView = (ImageView) convertView.findViewById(R.id.dialog_listview_imageview);
                holder.textView = (TextView) convertView.findViewById(R.id.dialog_listview_textview);
                convertView.setTag(holder);
                // Hides the icon and centres the text with 10 dp vertical margins, since the rows
                // show names only.
                holder.iconView.setVisibility(View.GONE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.textView.getLayoutParams();
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                int padding = DensityUtil.dip2px(getApplicationContext(), 10);
                params.setMargins(0, padding, 0, padding);
                holder.textView.setLayoutParams(params);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.textView.setText(userNames.get(position));
            return convertView;
        }
    }
    public static class ViewHolder {
        public ImageView iconView;
        public TextView textView;
    }
}
