/*
 * Runs a coin-paid prize wheel. onCreate builds eight fixed segments in premiList, each with a
 * rotation offset. loadData then fetches the location's prizes (getPremi) into premiVincentiList
 * and enables the spin button. A spin checks the local coin balance, draws a segment index into
 * numeroPescato, and chains rotations through runnable, counting steps in quantiGiri until the
 * wheel lands. controllaVincita matches the drawn symbol against the prizes, shows a win or lose
 * dialog and posts updateCoins. On success it lowers the local balance and reloads prizes.
 */
package com.lanbevo.citypizza.CityPizza.SpinWheel;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.github.javiersantos.materialstyleddialogs.enums.Style;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Custom;
import com.lanbevo.citypizza.CityPizza.Model.Premio;
import com.lanbevo.citypizza.CityPizza.R;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;

public class SpinWheelActivity extends AppCompatActivity {





	/**
	 * Holds the wheel segments in fixed order. numeroPescato indexes this list, and giro is the
	 * extra turn in degrees after the full spins.
	 */
	public List<Premio> premiList = new ArrayList<>();
	/**
	 * Holds the prizes from the server, matched to segments by symbol and replaced on each
	 * successful load.
	 */
	public List<Premio> premiVincentiList = new ArrayList<>();
	/**
	 * Index drawn by faiUnoSpin and read by runnable and controllaVincita.
	 */
	private int numeroPescato = 0;
	/**
	 * Counts animation steps; faiUnoSpin resets it to 0 before each spin.
	 */
	private int quantiGiri = 0;

	private boolean primaVolta = true;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_spin_wheel);
		// The title shows the local balance and is rewritten after each successful updateCoins.
		getSupportActionBar().setTitle(Utility.mem().getLbl("TITLESPINWHEEL")+" - Coins: "+ Utility.mem().u.coins);
		ViewPump.init(ViewPump.builder().addInterceptor(new CalligraphyInterceptor(new CalligraphyConfig.Builder().setDefaultFontPath("fonts/SourceSansPro-Regular.ttf").setFontAttrId(R.attr.fontPath).build())).build());
		// initView runs first so the button starts disabled; the success callback of loadData,
		// delivered later, enables it.
		initView();

		loadData();




	}


	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}



	private void loadData(){


		// Without connectivity no request is sent, so the spin button stays disabled.
		if(!Utility.hasConnectivity(Utility.mem().ma,true)){
			Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"),Utility.mem().getLbl("DESCRNOCONN"));
			return;
		}
		final AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
		RequestParams params = new RequestParams();




		// Parameters travel in the query string, and the POST body is empty.
		client.post(Utility.mem().urlService + "?action=getPremi&IDLocation=" + Utility.mem().location + "&IDLang=" + Utility.mem().lang, params, new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String res) {

				Log.i("GINGU", "RESULT:" + res+ Utility.mem().urlService);
				Button bttGioca = (Button) findViewById(R.id.bttLanciaGiro);
				// The button is enabled before parsing, so an unparsable body still leaves it
				// enabled with an empty premiVincentiList.
				bttGioca.setEnabled(true);
				fillPremi(res);

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {

				Log.i("GINGU", "ERROR");
				Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"),Utility.mem().getLbl("DESCRNOCONN"), SpinWheelActivity.this);
			}

		});



	}



	private void fillPremi(String json){


		try {
			// Cleared first, so a reload after a spin replaces the earlier prizes instead of
			// appending to them.
			premiVincentiList.clear();


			JSONArray jsonPremi = new JSONArray(json);

			for(int i=0;i<jsonPremi.length();i++) {
				// A bad element is logged and skipped while the rest still load. For example,
				// three elements with the second malformed give two prizes.
				try {

					Premio prem= new Premio();
					prem.loadData(jsonPremi,i);

					premiVincentiList.add(prem);


				}
				catch(Exception ex){
					Log.i("CITYPIZZA","Error parse data" + ex.getMessage() + "  " + ex.getStackTrace());
				}


			}

			// With no prizes the spin button is hidden, not only disabled.
			if(premiVincentiList.size()==0){
                TextView txtInstruction = (TextView) findViewById(R.id.txtIstruzioniPremi);
                txtInstruction.setText(Utility.mem().getLbl("EMPTYPREMI"));
                Button bttGiocaSpin = (Button) findViewById(R.id.bttLanciaGiro);
                bttGiocaSpin.setVisibility(View.INVISIBLE);
            }
            else{
                TextView txtInstruction= (TextView) findViewById(R.id.txtIstruzioniPremi);
                txtInstruction.setText(Utility.mem().getLbl("SCOPRIPREMI"));
                Button bttGiocaSpin = (Button) findViewById(R.id.bttLanciaGiro);
                bttGiocaSpin.setVisibility(View.VISIBLE);
            }
            Log.i("GINUG","QUI ARRIVOOO");
			ListView lstPremiVincenti = (ListView) findViewById(R.id.listPremiVincenti);
			lstPremiVincenti.setAdapter(new SpinWheelAdapter(this, premiVincentiList, 100, R.layout.premi_list_layout));
			// Clicks on a prize are only logged.
			lstPremiVincenti.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Log.i("GINGU","CLICCATOOO");


				}
			});




		}catch (Exception e){
			// Reached when the body is not a JSON array, before the instruction text or list are
			// updated.
			Log.i("ERRORE JsonARRAY",e.getMessage());
		}



	}

	private void initView() {
		Button btnGioca=(Button)findViewById(R.id.bttLanciaGiro);
		// the prizes from getPremi enable the spin
		btnGioca.setEnabled(false);

		//IMMAGINI WHEEL
		String webAddressImg= Utility.mem().baseURL + Utility.mem().ma.getResources().getString(R.string.folder)+"/";

		// The eight offsets are 45 degrees apart (360 / 8), from 0 to 315. The symbol at index i
		// is the one judged when offset i is applied.
		Premio ptmp = new Premio();
		ptmp.symbol = "STELLA";
		ptmp.giro = 0;
		premiList.add(ptmp);
		 ptmp = new Premio();
		ptmp.symbol = "QUADRIFOGLIO";
		ptmp.giro = 45;
		premiList.add(ptmp);
		  ptmp = new Premio();
		ptmp.symbol = "SMILE";
		ptmp.giro = 90;
		premiList.add(ptmp);
		 ptmp = new Premio();
		ptmp.symbol = "FARFALLA";
		ptmp.giro = 135;
		premiList.add(ptmp);
		 ptmp = new Premio();
		ptmp.symbol = "FIORELLINO";
		ptmp.giro = 180;
		premiList.add(ptmp);
		 ptmp = new Premio();
		ptmp.symbol = "ARCOBALENO";
		ptmp.giro = 225;
		premiList.add(ptmp);
		 ptmp = new Premio();
		ptmp.symbol = "CUPCAKE";
		ptmp.giro = 270;
		premiList.add(ptmp);
		 ptmp = new Premio();
		ptmp.symbol = "PALLONCINI";
		ptmp.giro = 315;
		premiList.add(ptmp);


		ImageView imgInterno = (ImageView) findViewById(R.id.imgInterno);
		Picasso.get()
				.load(webAddressImg+"wheel_interno.png")
				.into(imgInterno);


		Button btnLanciaGiro = (Button) findViewById(R.id.bttLanciaGiro);
		btnLanciaGiro.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				faiUnoSpin();
			}
		});



		Button btnComeFunziona = (Button) findViewById(R.id.bttComeFunziona);
		btnComeFunziona.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {


				Custom cu = new Custom();

				// [TOT] becomes the cost per spin; with CoinsSpin 10 the text shows 10.
				new MaterialStyledDialog.Builder(SpinWheelActivity.this)
						.setDescription(cu.getCustomFont(Utility.mem().getLbl("COMEFUNZIONADESCR").replace("[TOT]","" + Utility.mem().CoinsSpin),false))
						.setTitle(cu.getCustomFont(Utility.mem().getLbl("COMEFUNZIONA"),true))
						.setStyle(Style.HEADER_WITH_ICON)
						.setCancelable(false)
						.setIcon(R.drawable.done)
						.setHeaderColor(R.color.gray)
						.withDarkerOverlay(true)
						.setPositiveText(cu.getCustomFont(Utility.mem().getLbl("HOCAPITO"),false))
						.show();


			}
		});


		customizzami();

	}


	private void faiUnoSpin(){


		// Compares the local balance, which drops only after updateCoins succeeds.
		if (Utility.mem().u.coins<Utility.mem().CoinsSpin){
			Custom cu = new Custom();
			new MaterialStyledDialog.Builder(SpinWheelActivity.this)
					.setDescription(cu.getCustomFont(Utility.mem().getLbl("NOCOINSDESCR"),false))
					.setTitle(cu.getCustomFont(Utility.mem().getLbl("NOCOINSTITLE"),true))
					.setStyle(Style.HEADER_WITH_ICON)
					.setCancelable(false)
					.setIcon(R.drawable.warning)
					.setHeaderColor(R.color.warning)
					.withDarkerOverlay(true)
					.setPositiveText(cu.getCustomFont(Utility.mem().getLbl("HOCAPITO"),false))
					.show();
		}
		else{
			Button btnGioca=(Button)findViewById(R.id.bttLanciaGiro);
			// The button stays disabled for the whole animation; the last step of runnable enables
			// it.
			btnGioca.setEnabled(false);

			int max = premiList.size()-1;
			int min = 0;
			Random num = new Random();
			// max - min + 1 equals the list size, so with eight segments nextInt(8) gives 0 to 7,
			// each equally likely.
			numeroPescato = num.nextInt(max - min + 1) + min;
			quantiGiri = 0;
			Log.i("GINGU","PESCO:"+numeroPescato);


			ImageView imgInterno = (ImageView) findViewById(R.id.imgInterno);
			// Resets the angle so every spin starts from the same position.
			imgInterno.setRotation(0);

			// Both calls name runnable as their end action, and runnable keeps the chain of
			// rotations going.
			imgInterno.animate().rotationBy(22).withEndAction(runnable).setDuration(0).setInterpolator(new LinearInterpolator()).start();
			imgInterno.animate().rotationBy(360).withEndAction(runnable).setDuration(100).setInterpolator(new LinearInterpolator()).start();




		}




	}

	/**
	 * Each run either starts another rotation with itself as end action or ends the spin, chosen
	 * by quantiGiri.
	 */
	Runnable runnable =new Runnable() {
		@Override
		public void run() {

			ImageView imgInterno = (ImageView) findViewById(R.id.imgInterno);


			// Adds 200 ms full turns; whole turns leave the angle mod 360 unchanged.
			if(quantiGiri<11){
				quantiGiri++;
				imgInterno.animate().rotationBy(360).withEndAction(runnable).setDuration(200).setInterpolator(new LinearInterpolator()).start();
			}
			else if(quantiGiri==11){
				// This is the landing step. For example, numeroPescato 3 gives giro 135, and giro
				// + 360 gives a rotation of 495 degrees: one turn plus 135.
				int giro = premiList.get(numeroPescato).giro;
				giro+=360;
				// Raising quantiGiri to 12 sends the next run to the else branch, which stops the
				// chain.
				quantiGiri++;
				imgInterno.animate().rotationBy(giro).withEndAction(runnable).setDuration(200).setInterpolator(new LinearInterpolator()).start();

			}
			else{
				Button btnGioca=(Button)findViewById(R.id.bttLanciaGiro);
				btnGioca.setEnabled(true);
				controllaVincita();
			}

		}
	};


	/**
	 * Judges the drawn segment, shows the result dialog and charges the spin on the server.
	 */
	private void controllaVincita(){

		Custom cu = new Custom();
		Boolean cancelabile = false;
		String idPremio  = "";

		// Each match shows its own dialog and overwrites idPremio, so with duplicate symbols the
		// last match's id is sent.
		for (int i=0;i<premiVincentiList.size();i++){
			Log.i("GINGU",premiVincentiList.get(i).symbol + " ==== "+ premiList.get(numeroPescato).symbol);
			if (premiVincentiList.get(i).symbol.equals(premiList.get(numeroPescato).symbol)) {
				//HAI VINTO
				idPremio = premiVincentiList.get(i).id;

				new MaterialStyledDialog.Builder(SpinWheelActivity.this)
						.setDescription(cu.getCustomFont(Utility.mem().getLbl("HAIVINTOTITLE"),false))
						.setTitle(cu.getCustomFont(premiVincentiList.get(i).title,true))
						.setStyle(Style.HEADER_WITH_ICON)
						.setCancelable(cancelabile)
						.setIcon(R.drawable.done)
						.setHeaderColor(R.color.pricecolor)
						.withDarkerOverlay(true)
						.setPositiveText(cu.getCustomFont(Utility.mem().getLbl("OK"),false))
						.show();


			}

		}
		// An empty id means no prize matched. The empty id is still posted below, so the spin is
		// charged either way.
		if (idPremio.equals("")){
			//NON HAI VINTO
			new MaterialStyledDialog.Builder(SpinWheelActivity.this)
					.setDescription(cu.getCustomFont(Utility.mem().getLbl("NONHAIVINTO"),false))
					.setTitle(cu.getCustomFont(Utility.mem().getLbl("OHNO"),true))
					.setStyle(Style.HEADER_WITH_ICON)
					.setCancelable(cancelabile)
					.setIcon(R.drawable.done)
					.setHeaderColor(R.color.gray)
					.withDarkerOverlay(true)
					.setPositiveText(cu.getCustomFont(Utility.mem().getLbl("OK"),false))
					.show();

		}


		// Returning here skips updateCoins, so the local balance and title stay unchanged.
		if(!Utility.hasConnectivity(Utility.mem().ma,true)){
			Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"),Utility.mem().getLbl("DESCRNOCONN"));
			return;
		}
		final AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
		RequestParams params = new RequestParams();
		params.add("token", Utility.mem().u.token);
		params.add("coins", Utility.mem().CoinsSpin +"" );
		// The value is empty when nothing was won.
		params.add("idpremio", idPremio);






		client.post(Utility.mem().urlService + "?action=updateCoins&IDLocation=" + Utility.mem().location + "&IDLang=" + Utility.mem().lang, params, new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String res) {

				Log.i("GINGU", "RESULT:" + res+ Utility.mem().urlService);
				// The balance changes only after the server replies. For example, 50 coins with
				// CoinsSpin 10 shows 40.
				Utility.mem().u.coins = (Utility.mem().u.coins - Utility.mem().CoinsSpin );
				getSupportActionBar().setTitle(Utility.mem().getLbl("TITLESPINWHEEL")+" - Coins: "+ Utility.mem().u.coins);
				// Reloading refills premiVincentiList through fillPremi and enables the button
				// again on success.
				loadData();


			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {

				Log.i("GINGU", "ERROR");
				// On failure nothing is deducted locally.
				Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"),Utility.mem().getLbl("DESCRNOCONN"), SpinWheelActivity.this);
			}

		});

	}


	private void customizzami() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(Color.parseColor(Utility.mem().ColorTabBar));
		}

		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(Utility.mem().ColorTabBar)));
		Button btnGioca=(Button)findViewById(R.id.bttLanciaGiro);
		btnGioca.setTextColor(Color.parseColor(Utility.mem().ColorTextBtn));
		btnGioca.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorBgBtn), PorterDuff.Mode.MULTIPLY);
		// [NUM] becomes the cost per spin, so with CoinsSpin 10 the label carries 10.
		btnGioca.setText(Utility.mem().getLbl("GIOCAPERBTT").replace("[NUM]","" + Utility.mem().CoinsSpin));

		Button btnComeFunziona=(Button)findViewById(R.id.bttComeFunziona);
		btnComeFunziona.setTextColor(Color.parseColor("#333333"));
		btnComeFunziona.getBackground().setColorFilter(Color.parseColor("#FEFEFE"), PorterDuff.Mode.MULTIPLY);
		btnComeFunziona.setText(Utility.mem().getLbl("COMEFUNZIONA"));


		TextView txtIstruzioniPremi = (TextView) findViewById(R.id.txtIstruzioniPremi);
		// This is the initial text; fillPremi replaces it with EMPTYPREMI or SCOPRIPREMI once the
		// prizes are parsed.
		txtIstruzioniPremi.setText(Utility.mem().getLbl("SCOPRIPREMI"));

		Custom cs = new Custom();
		cs.setCustomActionBar(getSupportActionBar());
		cs.setFontButton(btnGioca,true,22,true);
		cs.setFontButton(btnComeFunziona,true,22,true);
		cs.setFontText(txtIstruzioniPremi,true,18);



	}









}
