/*
 * A ListView adapter that shows each scanned Wi-Fi network's SSID with a label saying whether it
 * is encrypted and whether it is the connected or a saved network. The caller supplies the scan
 * results, the saved networks and the current SSID through setters. All three are held by
 * reference and read again on each getView. Rows are recycled through a ViewHolder kept in the
 * view's tag.
 */
package com.velnodor.suregna.culab.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velnodor.suregna.R;
import com.velnodor.suregna.culab.mode.WifiListNetwork;
import com.velnodor.suregna.culab.mode.WifiScanResult;

import java.util.ArrayList;
import java.util.List;

public class WifiScanResultAdapter extends BaseAdapter {

	/**
	 * Starts empty, so the list shows no rows until a result list is set.
	 */
	private List<WifiScanResult> listWifiScanResult = new ArrayList<WifiScanResult>();
	private List<WifiListNetwork> listWifiListNetwork = new ArrayList<WifiListNetwork>();
	private Context context;
	private String currentSsid = null;


	public List<WifiListNetwork> getListWifiListNetwork() {
		return listWifiListNetwork;
	}

	public void setListWifiListNetwork(
			List<WifiListNetwork> listWifiListNetwork) {
		this.listWifiListNetwork = listWifiListNetwork;
	}

	public String getCurrentSsid() {
		return currentSsid;
	}

	public void setCurrentSsid(String currentSsid) {
		this.currentSsid = currentSsid;
	}

	public WifiScanResultAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return this.listWifiScanResult.size();
	}

	@Override
	public Object getItem(int position) {
		return listWifiScanResult.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so the list gets no stable per-item ids.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Only a new row is inflated and looked up; a recycled one reuses the holder in its tag.
		if(convertView == null){
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_wifi_scan_result, null);
			holder.setSsid((TextView)convertView.findViewById(R.id.textView_ssid));
			holder.setTip((TextView)convertView.findViewById(R.id.tip));
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		String ssid = listWifiScanResult.get(position).getSsid();
        String isWpa = "未加密";
        String flags = listWifiScanResult.get(position).getFlags();
        // Any of these substrings marks the network encrypted, e.g. "[WPA2-PSK-CCMP][ESS]"
        // contains "WPA", while "[ESS]" stays open. The flags are read without a null check.
        if(flags.contains("WPA") || flags.contains("WEP") || flags.contains("RSN")
                || flags.contains("EAP") || flags.contains("SAE")){
            isWpa = "加密";
        }
		holder.getSsid().setText(ssid);
        // Resets to black because a recycled row may still carry the connected colour.
        holder.getSsid().setTextColor(0xff000000);
		// The match ignores case. The connected row gets the semi-transparent 0xaabbccdd colour,
		// and the saved lookup is skipped for it.
		if(currentSsid != null && currentSsid.equalsIgnoreCase(ssid)){
			isWpa = isWpa + "，已连接";
            holder.getSsid().setTextColor(0xaabbccdd);
        }else{
            if(listWifiListNetwork != null && listWifiListNetwork.size() > 0){
                for(WifiListNetwork wifiListNetwork : listWifiListNetwork){
                    // The first saved match appends the saved suffix once and stops the scan.
                    if(wifiListNetwork.getSsid().equalsIgnoreCase(ssid)){
                        isWpa = isWpa + "，已保存";
                        break;
                    }
                }
            }
        }
		holder.getTip().setText(isWpa);
		return convertView;
	}

	public List<WifiScanResult> getListWifiScanResult() {
		return listWifiScanResult;
	}

	public void setListWifiScanResult(List<WifiScanResult> listWifiScanResult) {
		this.listWifiScanResult = listWifiScanResult;
	}

	/**
	 * Static, so a holder keeps no reference to the adapter; it only caches the row's two text
	 * views.
	 */
	static class ViewHolder{
		private TextView ssid;
		private TextView tip;
		public TextView getTip() {
			return tip;
		}
		public void setTip(TextView tip) {
			this.tip = tip;
		}
		public TextView getSsid() {
			return ssid;
		}
		public void setSsid(TextView ssid) {
			this.ssid = ssid;
		}
		
	}
}
