package com.example.bluetoothlegatt;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.Map;

public class BarCodeTestActivity extends Activity implements View.OnClickListener {

	private static final int QR_SIZE = 350;
	private TextView mScanResult;
	private EditText mQrString;
	private ImageView mQrImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.barcodetest);
		mScanResult = (TextView) findViewById(R.id.tv_scan_result);
		mQrString = (EditText) findViewById(R.id.et_qr_string);
		mQrImage = (ImageView) findViewById(R.id.iv_qr_image);
		findViewById(R.id.btn_scan_barcode).setOnClickListener(this);
		findViewById(R.id.btn_add_qrcode).setOnClickListener(this);
		mQrString.setText(getIntent().getStringExtra("mac_addr"));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_scan_barcode:
			startActivityForResult(new Intent(this, CaptureActivity.class), 0);
			break;
		case R.id.btn_add_qrcode:
			String text = mQrString.getText().toString();
			if (text.isEmpty()) {
				Toast.makeText(this, R.string.str_infoinput_nonull, Toast.LENGTH_SHORT).show();
				break;
			}
			try {
				mQrImage.setImageBitmap(createqrcode(text));
			} catch (WriterException e) {
				Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	//二维码位图
	private Bitmap createqrcode(String text) throws WriterException {
		Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
		hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE, hints);
		int[] pixels = new int[QR_SIZE * QR_SIZE];
		for (int y = 0; y < QR_SIZE; y++) {
			for (int x = 0; x < QR_SIZE; x++) {
				pixels[y * QR_SIZE + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		return Bitmap.createBitmap(pixels, QR_SIZE, QR_SIZE, Bitmap.Config.ARGB_8888);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			mScanResult.setText(data.getStringExtra("result"));
		}
	}
}
