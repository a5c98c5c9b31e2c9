/*
 * Lists the SNS vendors held by ZhiyueModel and lets the user bind or unbind each one. Binding
 * opens an internal browser at the vendor's URL for a result, and unbinding runs UnbindCommiter
 * off the main thread. After either one succeeds, the adapter marks the vendor locally and a
 * VenderLoader reloads from the remote source; resetDrawView then puts the result into the list.
 * On finish the activity returns HAS_BINDED or NO_BINDED, which SettingActivity reads to decide
 * whether to go on sharing.
 */
package com.dormevio.zhiyue.android.view.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.api.io.exception.DataParserException;
import com.dormevio.zhiyue.android.api.io.exception.NetworkUnusableException;
import com.dormevio.zhiyue.android.api.provider.ContentProviderTemplateMethod;
import com.dormevio.zhiyue.android.model.ZhiyueModel;
import com.dormevio.zhiyue.android.model.meta.user.Vender;
import com.dormevio.zhiyue.android.model.meta.user.Vendors;
import com.dormevio.zhiyue.android.utils.Log;
import com.dormevio.zhiyue.android.utils.MessageUtils;
import com.dormevio.zhiyue.android.view.activity.factory.InternalBrowserFactory;

import java.io.IOException;

import org.apache.http.HttpException;

public class SettingSNSConnectionActivity extends FrameActivity implements FrameActivity.FrameHeader1btn {

    private static final String TAG = "SettingSNSConnectionActivity";

    private ZhiyueModel zhiyueModel;
    private ListView listView;

    /**
     * Request codes for the bind browser, chosen by vendor id: "11" gives 1 and "12" gives 2.
     * onActivityResult maps them back to those ids.
     */
    private static final int ACTIVITY_REQUESTCODE_BINDSINA = 1;
    private static final int ACTIVITY_REQUESTCODE_BINDQQ = 2;

    /**
     * Result codes returned from finish(); HAS_BINDED is the value SettingActivity checks before
     * it starts a share.
     */
    public static final int HAS_BINDED = 2;
    public static final int NO_BINDED = 3;

    private TextView vHeaderTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_sns_connection);
        super.setHeaderTitle(R.string.title_activity_setting_sns_connection);
        this.initSlidingMenu();

        listView = (ListView) findViewById(R.id.sns_list);
        listView.setVisibility(View.VISIBLE);

        // The model is kept for finish(), for both loader types and for the adapter.
        zhiyueModel = ((ZhiyueApplication) getApplication()).getZhiyueModel();
        Vendors vendors = zhiyueModel.getVendors();
        // Draws at once from vendors the model already holds. Otherwise it loads them, local data
        // first, and the loader draws them when it finishes.
        if (vendors != null) {
            resetDrawView(vendors);
        } else {
            new VenderLoader(ContentProviderTemplateMethod.ExcuteType.LOCAL_FIRST).execute();
        }

    }

    @Override
    public void btnActionHeaderLeft(View v) {
        finish();
    }

    @Override
    public void finish() {
        // The result is set just before super.finish(), so every way of leaving the screen reports
        // the bind state. With no vendors loaded, it counts as not bound.
        Vendors vendors = zhiyueModel.getVendors();
        if (vendors != null) {
            setResult(vendors.hasBinded() ? HAS_BINDED : NO_BINDED);
        } else {
            setResult(NO_BINDED);
        }
        super.finish();
    }

    /**
     * Null input leaves the list as it is. The first non-null list creates and attaches the
     * adapter; later lists are swapped into the same adapter, which is then refreshed.
     */
    private void resetDrawView(Vendors voVendors) {
        if (null != voVendors) {
            // Used only for the log line below. It reuses the unbind tag strings, so "true" here
            // means at least one vendor is bound.
            String binded = voVendors.hasBinded() ? unbinding : notUnbinding;
            Log.d(TAG, "vender changed, binded = " + binded);
            Log.d(TAG, voVendors.toString());

            VenderListAdapter adapter = (VenderListAdapter) listView.getAdapter();
            if (null == adapter) {
                Log.d(TAG, "first time");
                adapter = new VenderListAdapter(voVendors, zhiyueModel);
                listView.setAdapter(adapter);
            } else {
                Log.d(TAG, "not first time");
                adapter.setVendors(voVendors);
                adapter.notifyDataSetChanged();
            }

        } else {
            Log.d(TAG, "vender is null");
        }
    }

    /**
     * Backs the list with a Vendors collection, one row per vendor, with the position doubling as
     * the item id.
     */
    private class VenderListAdapter extends BaseAdapter {
        Vendors vendors;
        final ZhiyueModel zhiyueModel;

        public VenderListAdapter(Vendors vendors, ZhiyueModel zhiyueModel) {
            super();
            this.vendors = vendors;
            this.zhiyueModel = zhiyueModel;
        }

        public void setVendors(Vendors vendors) {
            this.vendors = vendors;
        }

        /**
         * Returns false and changes nothing when no vendor has that id. Otherwise it sets the flag
         * on the vendor in place and redraws the rows.
         */
        public boolean setVenderBind(String id, boolean bind) {
            Vender vo = getVendor(id);
            boolean ret = false;
            if (null != vo) {
                vo.setBinded(bind);
                this.notifyDataSetChanged();
                ret = true;
            }
            return ret;
        }

        /**
         * Linear search by id that returns the first match, or null when none matches.
         */
        private Vender getVendor(String id) {
            Vender vo = null;
            // Iterating a null list would throw, so the adapter must always hold a non-null list;
            // resetDrawView only ever passes non-null ones.
            for (Vender vender : vendors) {
                if (vender.getId().equals(id)) {
                    vo = vender;
                    break;
                }
            }
            return vo;
        }

        @Override
        public int getCount() {
            return vendors.size();
        }

        @Override
        public Object getItem(int position) {
            return vendors.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final Vender voVendor = vendors.get(position);
            // The row layout depends on bind state: bound vendors use item_1 and the others use
            // item_0.
            ViewGroup item = getViewGroup(convertView, parent, voVendor.isBinded());

            ImageView snsImageView = (ImageView) item.findViewById(R.id.sns_avatar);
            // Only ids "11" and "12" have icons; for any other id the view keeps the image from
            // the layout.
            int imageResourceId = getImageResourceId(voVendor.getId(), voVendor.isBinded());
            if (-1 != imageResourceId) {
                snsImageView.setImageResource(imageResourceId);
            }

            TextView snsName = (TextView) item.findViewById(R.id.sns_name);
            snsName.setText(voVendor.getName());

            final Button bindor = (Button) item.findViewById(R.id.btn_sns_connect);
            // The tag guards against a double unbind. notUnbinding means no unbind is running for
            // this button, and unbinding means one has started. UnbindCommiter resets the tag when
            // it finishes.
            bindor.setTag(notUnbinding);
            bindor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An unbound vendor opens the browser with the request code from
                    // getRequestCode. A bound vendor starts an unbind unless one is already
                    // running, in which case the user only gets a toast.
                    if (!voVendor.isBinded()) {
                        InternalBrowserFactory.startForResult(SettingSNSConnectionActivity.this, "绑定"
                                + voVendor.getName(), voVendor.getUrl(), getRequestCode(voVendor.getId()));
                    } else {
                        String unbinddingTag = (String) bindor.getTag();
                        if (null != unbinddingTag && unbinddingTag.equals(notUnbinding)) {
                            bindor.setTag(unbinding);
                            new UnbindCommiter(bindor, voVendor.getId(), zhiyueModel).execute();
                        } else {
                            Toast.makeText(SettingSNSConnectionActivity.this, R.string.unbinding, Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                }

                // Ids other than "11" and "12" give -1, which matches no case in onActivityResult.
                private int getRequestCode(String bindId) {
                    int ret = -1;
                    if (bindId.equals("11")) {
                        ret = ACTIVITY_REQUESTCODE_BINDSINA;
                    } else if (bindId.equals("12")) {
                        ret = ACTIVITY_REQUESTCODE_BINDQQ;
                    }
                    return ret;
                }
            });

            if (voVendor.isBinded()) {
                bindor.setText("解绑");
            } else {
                bindor.setText("绑定");
            }

            // Only bound vendors show an account name, which is read from getBindName.
            if (voVendor.isBinded()) {
                TextView snsUserName = (TextView) item.findViewById(R.id.sns_username);
                snsUserName.setText(voVendor.getBindName());
                snsUserName.setVisibility(View.VISIBLE);
            }

            return item;
        }

        /**
         * Inflates a new row on every call and picks the layout by bind state, so a row drawn for
         * one state never carries the other state's layout.
         */
        private ViewGroup getViewGroup(View reuse, ViewGroup parent, boolean binded) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            ViewGroup item = null;
            if (binded) {
                item = (ViewGroup) inflater.inflate(R.layout.setting_sns_connection_item_1, null);
            } else {
                item = (ViewGroup) inflater.inflate(R.layout.setting_sns_connection_item_0, null);
            }
            return item;
        }

        /**
         * Maps vendor id and bind state to an icon: active drawables when bound, plain ones when
         * not bound, and -1 for unknown ids.
         */
        private int getImageResourceId(String venderId, boolean binded) {
            if (venderId.equals("11")) {
                return binded ? R.drawable.sns_sina_active : R.drawable.sns_sina;
            } else if (venderId.equals("12")) {
                return binded ? R.drawable.sns_tengxun_active : R.drawable.sns_tengxun;
            } else {
                return -1;
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both bind cases take the same steps for their own id. On RESULT_OK the vendor is marked
        // bound, the list is reloaded from the remote source to get fresh bind data, and a success
        // toast is shown. Any other result logs the code and shows a failure toast.
        switch (requestCode) {
            case ACTIVITY_REQUESTCODE_BINDSINA:
                if (RESULT_OK == resultCode) {
                    // No adapter yet while the first load runs; the reload below draws the list.
                    if (listView.getAdapter() != null) {
                        ((VenderListAdapter) listView.getAdapter()).setVenderBind("11", true);
                    }
                    Log.d(TAG, "bind sina success");
                    new VenderLoader(ContentProviderTemplateMethod.ExcuteType.REMOTE).execute();
                    Toast.makeText(this, R.string.bind_success, Toast.LENGTH_SHORT).show();
                } else {
                    Log.d(TAG, "绑定失败，错误码：" + resultCode);
                    Toast.makeText(this, R.string.bind_fail, Toast.LENGTH_SHORT).show();
                }
                break;
            case ACTIVITY_REQUESTCODE_BINDQQ:
                if (RESULT_OK == resultCode) {
                    // No adapter yet while the first load runs; the reload below draws the list.
                    if (listView.getAdapter() != null) {
                        ((VenderListAdapter) listView.getAdapter()).setVenderBind("12", true);
                    }
                    Log.d(TAG, "bind qq success");
                    new VenderLoader(ContentProviderTemplateMethod.ExcuteType.REMOTE).execute();
                    Toast.makeText(this, R.string.bind_success, Toast.LENGTH_SHORT).show();
                } else {
                    Log.d(TAG, "绑定失败，错误码：" + resultCode);
                    Toast.makeText(this, R.string.bind_fail, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Any of the four exceptions yields null. The user is told the load failed, and resetDrawView
     * leaves the list as it was.
     */
    public class VenderLoader extends AsyncTask<Void, Void, Vendors> {

        /**
         * Chooses where queryVendors reads from: LOCAL_FIRST for the first load, REMOTE after a
         * bind or an unbind.
         */
        final ContentProviderTemplateMethod.ExcuteType type;

        public VenderLoader(ContentProviderTemplateMethod.ExcuteType type) {
            this.type = type;
        }

        @Override
        protected Vendors doInBackground(Void... params) {
            try {
                return zhiyueModel.queryVendors(type);
            } catch (HttpException e) {
                e.printStackTrace();
            } catch (DataParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NetworkUnusableException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Vendors voVendors) {
            super.onPostExecute(voVendors);
            if (voVendors == null) {
                MessageUtils.notifyFailed(SettingSNSConnectionActivity.this, "获取数据失败");
            }
            resetDrawView(voVendors);
        }
    }

    /**
     * Tag values for the unbind guard on each bind button, compared as strings with equals.
     */
    private static final String notUnbinding = "false";
    private static final String unbinding = "true";

    /**
     * Calls zhiyueModel.unbind for one vendor id off the main thread and reports the outcome as a
     * string: "true" on success, "false" when the unbind is refused, the exception message on
     * parser or HTTP errors, and empty on IO or network errors.
     */
    private class UnbindCommiter extends AsyncTask<Void, Void, String> {
        final Button bindor;
        final String target;
        final ZhiyueModel zhiyueModel;

        private UnbindCommiter(Button bindor, String target, ZhiyueModel zhiyueModel) {
            super();
            this.bindor = bindor;
            this.target = target;
            this.zhiyueModel = zhiyueModel;
        }

        @Override
        protected String doInBackground(Void... params) {
            // Stays empty when an IOException or NetworkUnusableException is caught, so the
            // failure toast ends with a bare colon.
            String msg = "";
            try {
                boolean result = zhiyueModel.unbind(target, false);
                msg = (result ? "true" : "false");
            } catch (DataParserException e) {
                msg = e.getMessage();
            } catch (HttpException e) {
                msg = e.getMessage();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NetworkUnusableException e) {
                e.printStackTrace();
            }
            return msg;
        }

        @Override
        protected void onPostExecute(String msg) {
            super.onPostExecute(msg);
            // Only a result that matches "true", ignoring case, counts as success; every other
            // string, including an exception message, goes to the failure branch.
            if ("true".equalsIgnoreCase(msg)) {
                Log.d(TAG, "解绑成功");
                Toast.makeText(SettingSNSConnectionActivity.this, R.string.unbind_success, Toast.LENGTH_SHORT).show();
                VenderListAdapter adapter = (VenderListAdapter) listView.getAdapter();
                // The row is marked unbound locally first, so the list changes before the remote
                // reload returns.
                adapter.setVenderBind(target, false);
                new VenderLoader(ContentProviderTemplateMethod.ExcuteType.REMOTE).execute();
            } else {
                Log.d(TAG, "解绑失败:" + msg);
                Toast.makeText(SettingSNSConnectionActivity.this, getText(R.string.unbind_fail) + ":" + msg,
                        Toast.LENGTH_SHORT).show();
            }
            // Reset on both paths so that the button can start another unbind.
            bindor.setTag(notUnbinding);
        }

    }
}
