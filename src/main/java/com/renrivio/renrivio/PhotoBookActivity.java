/*
 * Shows a photo album as a page-flipping book for editing before purchase, with a FlipView fed by
 * PhotoAlbumAdapter. onCreate builds the action bar and the adapter and registers two drawing
 * listeners on the adapter. It also sets a flip listener that hides and restores the cover images
 * as pages turn and writes caption edits back into the album's photos. The drawing callbacks are
 * counted in pairs before the progress dialog is dismissed and the book returns to page 0. Whether
 * DataStore holds a current product decides the mode: with one, the right button goes straight to
 * purchase and captions are not saved; without one, cover positions and captions are written into
 * RenrivioAPI's current product first.
 */
package com.renrivio.renrivio;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.bzutils.BZUtils;
import com.bzutils.LogBZ;
import com.renrivio.renrivio.adapters.PhotoAlbumAdapter;
import com.renrivio.renrivio.application.RenrivioApplication;
import com.renrivio.renrivio.application.RenrivioMasterActivity;
import com.renrivio.renrivio.application.RenrivioProductActivity;
import com.renrivio.renrivio.config.DataStore;
import com.renrivio.renrivio.controllers.RenrivioAPI;
import com.renrivio.renrivio.controllers.TrackingManager;
import com.renrivio.renrivio.httpconnection.RestCallback;
import com.renrivio.renrivio.listeners.DrawingRosetaListener;
import com.renrivio.renrivio.listeners.KeyBoardListenerSingleton;
import com.renrivio.renrivio.model.RenrivioAlbum;
import com.renrivio.renrivio.model.RenrivioPhoto;
import com.renrivio.renrivio.model.RenrivioProduct;
import com.renrivio.renrivio.utils.AvenirButton;
import com.renrivio.renrivio.utils.AvenirEditText;
import com.renrivio.renrivio.utils.AvenirEditTextNoBack;
import com.renrivio.renrivio.utils.AvenirTextView;

import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

import se.emilsjolander.flipview.FlipView;

public class PhotoBookActivity extends RenrivioProductActivity {

    FlipView flipView;
	public PhotoAlbumAdapter pAdapter;
	/**
	 * Last page reported by onFlippedToPage; savePhotoText and both action bar buttons use it to
	 * find which photos' captions to save.
	 */
	public int currentPage;
	ImageButton leftButton;
	AvenirTextView titleText;
	public AvenirButton rightButton;
    private static final int REQUEST_EDITCOVER = 1111;
    /**
     * Accumulates whether either drawing callback asked for a refresh; cleared once
     * notifyDataSetChanged has been applied.
     */
    private boolean refreshAdapter = false;
    private boolean orderUpdated = false;
    /**
     * Set when EditCoverActivity returns RESULT_OK, so the next completed pair of drawing
     * callbacks delays the dialog dismissal and refresh by 500 ms.
     */
    private boolean fromEditYourself = false;
    /**
     * Counts drawing callbacks from both listeners together; it is reset to 0 each time it reaches
     * 2.
     */
    public int updateCount = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photobooklayout);
		configuraActionBar();
        if (DataStore.getInstance().getMyRenrivioCurrentProduct() != null) {
            TrackingManager.getSharedIntance().trackPageView("EditAlbumPage", this);
        }
        TrackingManager.getSharedIntance().trackEventWithProductType("OpenBook", RenrivioProduct.RenrivioProductType.RenrivioProductPhotobook, this);
        // This dialog is only dismissed in chekcRefreshAdapter, after two drawing callbacks have
        // arrived.
        showProgressDialog();
		flipView = (FlipView) findViewById(R.id.flip);
		pAdapter = new PhotoAlbumAdapter(this);
        // Both listeners feed the same counter, so the pair may come from either listener, for
        // example one cover and one interior callback.
        pAdapter.setPortadaListener(new DrawingRosetaListener() {
            @Override
            public void onRosetaDrawed(boolean needToRefreshView) {
                chekcRefreshAdapter(needToRefreshView);
            }
        });
        pAdapter.setInteriorListener(new DrawingRosetaListener() {
            @Override
            public void onRosetaDrawed(boolean needToRefreshView) {
                chekcRefreshAdapter(needToRefreshView);
            }
        });
		flipView.setAdapter(pAdapter);
		// Needs pAdapter to exist already, because it reads the adapter's cover photos; if
		// RenrivioAPI's current product is not a RenrivioAlbum, it calls closeAllGarbageActivities
		// instead.
		setOrdenPortadaToAlbum();	
		flipView.peakNext(true);
		flipView.setOnFlipListener(new FlipView.OnFlipListener() {
			
			@Override
			public void onFlippedToPage(FlipView v, int position, long id) {
				LogBZ.d("FlipView - onFlippedToPage " + position);
				currentPage = position;
                // Reaching the last page (index getNumPages() - 1) shakes the right button and
                // vibrates the device.
                if (position == pAdapter.currentAlbum.getNumPages() - 1) {
                    shakeNextButton();

                }
				// On page 0 the cover image is made visible again after onBeginFlipPage hid it;
				// page 1 does the same for the back cover image.
				if (position == 0) {
					ImageView img = (ImageView) v.findViewById(R.id.photoPortada);
                    if (img != null) {
                        img.setVisibility(View.VISIBLE);
                    }
                    if (pAdapter.photoPortada != null) {
                    }
				}
				if (position == 1) {
					ImageView img = (ImageView) v.findViewById(R.id.contraPortada);
                    if (img != null) {
                        img.setVisibility(View.VISIBLE);
                    }
				}
				// On page 0 the adapter is refreshed, and the texto1 label and editYourselfButton
				// are hidden when DataStore holds a product.
				if (position == 0) {
					pAdapter.notifyDataSetChanged();
					//cambiarPortadaText
                    if (DataStore.getInstance().getMyRenrivioCurrentProduct() != null) {
                        AvenirTextView textView = (AvenirTextView) v.findViewById(R.id.texto1);
                        textView.setVisibility(View.INVISIBLE);
                        AvenirButton avenirButton = (AvenirButton) v.findViewById(R.id.editYourselfButton);
                        avenirButton.setVisibility(View.INVISIBLE);
                    }
				}
			}
			
			@Override
			public void onEndFlip(FlipView v, int position, long id) {
				LogBZ.d("FlipView - onEndFlip " + position);
				if (position == 0 || position == 1 ) {
					ImageView img = (ImageView) flipView.findViewById(R.id.photoPortada);
                    if (img != null) {
                        img.setVisibility(View.VISIBLE);
                    }
					if (pAdapter.photoPortada != null) {
					}
                    img = (ImageView) flipView.findViewById(R.id.contraPortada);
                    if (img != null) {
                        img.setVisibility(View.VISIBLE);
                    }
				}
			}
			
			@Override
			public void onBeginFlipPage(FlipView v, int position, long id) {
				LogBZ.d("FlipView - onBeginFlipPage " + position);
				// Starting a flip from page 0 hides both cover images, and starting from page 1
				// hides only the front one; they stay hidden until onEndFlip or onFlippedToPage
				// makes them visible.
				if (position == 0) {
					ImageView img = (ImageView) v.findViewById(R.id.photoPortada);
					img.setVisibility(View.GONE);
					img = (ImageView) v.findViewById(R.id.contraPortada);
					img.setVisibility(View.GONE);
				}
				if (position == 1) {
					LogBZ.d("Hide portada");
					ImageView img = (ImageView) v.findViewById(R.id.photoPortada);
					img.setVisibility(View.GONE);
				}
				// Each flip shows the right button, closes the keyboard and tells the adapter, so
				// no caption stays in edit mode across pages.
				rightButton.setVisibility(View.VISIBLE);
				BZUtils.hideKeyboard(PhotoBookActivity.this);
				pAdapter.onHideKeyBoard(true);
				// Only interior pages commit captions: pages 0 and 1 and the last page are
				// excluded. Each caption field's tag holds its photo's index in the album's photo
				// list.
				if (position > 1 && position < pAdapter.currentAlbum.getNumPages() - 1) {
					AvenirEditTextNoBack editText1 = (AvenirEditTextNoBack) v.findViewById(R.id.titolfoto1);
					if (editText1 != null) {
						editText1.setBackgroundColor(Color.TRANSPARENT);
						editText1.setCursorVisible(false);
						try {
							// A missing tag, a non-numeric tag or an out-of-range index throws and
							// is swallowed, so that caption is simply not stored.
							pAdapter.currentAlbum.getPhotos().get(Integer.parseInt(editText1.getTag().toString())).setPhoto_text(editText1.getText().toString());
						} catch (Exception e) {
						}
					}
					AvenirEditTextNoBack editText2 = (AvenirEditTextNoBack) v.findViewById(R.id.titolfoto2);
					if (editText2 != null) {
						editText2.setBackgroundColor(Color.TRANSPARENT);
						editText2.setCursorVisible(false);
						try {
							pAdapter.currentAlbum.getPhotos().get(Integer.parseInt(editText2.getTag().toString())).setPhoto_text(editText2.getText().toString());
						} catch (Exception e) {
						}
					}
                    // The adapter's currenttitol field gets the same treatment as the two caption
                    // views above.
                    if (pAdapter.currenttitol != null) {
                        pAdapter.currenttitol.setBackgroundColor(Color.TRANSPARENT);
                        pAdapter.currenttitol.setCursorVisible(false);

                        try {
                            pAdapter.currentAlbum.getPhotos().get(Integer.parseInt(pAdapter.currenttitol.getTag().toString())).setPhoto_text(pAdapter.currenttitol.getText().toString());
                        } catch (Exception e) {
                        }
                    }

				}

			}
		});
		
		// Hides the same views that chekcRefreshAdapter hides, so they are hidden before any
		// drawing callback arrives.
		if (DataStore.getInstance().getMyRenrivioCurrentProduct() != null) {
            AvenirTextView sample = (AvenirTextView) flipView.findViewById(R.id.texto1);
            sample.setVisibility(View.INVISIBLE);
            AvenirButton avenirButton = (AvenirButton) flipView.findViewById(R.id.editYourselfButton);
            avenirButton.setVisibility(View.INVISIBLE);
		}
        // Starts at the content root so that setupUI can walk every child view; the keep-screen-on
        // flag is cleared only in onDestroy.
        setupUI(getWindow().getDecorView().findViewById(android.R.id.content));
        keepScreenOn();
	}

    /**
     * Refresh requests are ORed together, so one true from either callback survives. Example: the
     * cover reports false and then the interior reports true; updateCount reaches 2,
     * refreshAdapter is true, and the adapter is refreshed once.
     */
    private void chekcRefreshAdapter(boolean need) {
        refreshAdapter = refreshAdapter || need;
        updateCount++;
        if (updateCount == 2) {
            updateCount = 0;
            if (DataStore.getInstance().getMyRenrivioCurrentProduct() != null) {
                AvenirTextView textView = (AvenirTextView) flipView.findViewById(R.id.texto1);
                textView.setVisibility(View.INVISIBLE);
                AvenirButton avenirButton = (AvenirButton) flipView.findViewById(R.id.editYourselfButton);
                avenirButton.setVisibility(View.INVISIBLE);
            }
            // After a return from the cover editor, the dismissal and refresh run 500 ms later on
            // a main-thread Handler. Both branches hide the same views again after
            // notifyDataSetChanged.
            if (fromEditYourself) {
                fromEditYourself = false;
                Handler mHandler = new Handler();
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        dismissProgressDialog();
                        if (refreshAdapter) {
                            refreshAdapter = false;
                            pAdapter.notifyDataSetChanged();
                            if (DataStore.getInstance().getMyRenrivioCurrentProduct() != null) {
                                AvenirTextView textView = (AvenirTextView) flipView.findViewById(R.id.texto1);
                                textView.setVisibility(View.INVISIBLE);
                                AvenirButton avenirButton = (AvenirButton) flipView.findViewById(R.id.editYourselfButton);
                                avenirButton.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                }, 500);
            } else {
                dismissProgressDialog();
                if (refreshAdapter) {
                    refreshAdapter = false;
                    pAdapter.notifyDataSetChanged();
                    if (DataStore.getInstance().getMyRenrivioCurrentProduct() != null) {
                        AvenirTextView textView = (AvenirTextView) flipView.findViewById(R.id.texto1);
                        textView.setVisibility(View.INVISIBLE);
                        AvenirButton avenirButton = (AvenirButton) flipView.findViewById(R.id.editYourselfButton);
                        avenirButton.setVisibility(View.INVISIBLE);
                    }
                }
            }
            // Runs right away in both branches, so in the delayed case the flip to page 0 happens
            // before the postponed refresh.
            flipView.flipTo(0);
        }
    }

    @Override
	public void onPause() {
		// The album is saved with save() and its photos are sent with saveMultiple; both callbacks
		// are empty, so the request's result is ignored. Only exceptions thrown while making the
		// call are logged.
		if (pAdapter != null && pAdapter.currentAlbum != null) {
            pAdapter.currentAlbum.save();
			try {
				RenrivioPhoto.saveMultiple(pAdapter.currentAlbum.getPhotos(false), new RestCallback<List<RenrivioPhoto>>() {
					@Override
					public void success(List<RenrivioPhoto> renrivioPhotos, Response response) {

					}

					@Override
					public void failure(RetrofitError error) {

					}
				});
			} catch (Exception e) {
				LogBZ.getInstance().printStackTrace(e);
			}
		}
		super.onPause();
	}

	/**
	 * Does nothing when DataStore holds a product. Page p shows photos 2p-4 and 2p-3: page 2 maps
	 * to photos 0 and 1, and page 3 to 2 and 3. Pages 0 and 1 give negative indices, which throw
	 * and are logged.
	 */
	public void savePhotoText(int currentPos) {
		if (DataStore.getInstance().getMyRenrivioCurrentProduct() == null) {
			try {
				pAdapter.currentAlbum.getPhotos().get(currentPos * 2 - 4).save();
				pAdapter.currentAlbum.getPhotos().get(currentPos * 2 - 3).save();
				
			} catch (Exception e) {
				LogBZ.getInstance().printStackTrace(e);
			}
		}
	}

    /**
     * A vibration failure is ignored, so the shake animation still runs.
     */
    private void shakeNextButton() {
        try {
            vibrateDevice();
        }
        catch (Exception e) {

        }
        Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);

        View v = findViewById(R.id.rightButton);
        v.startAnimation(shake);
    }

    private void vibrateDevice() {
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrates for 500 milliseconds.
        v.vibrate(500);
    }

    private void keepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void removeKeepScreenOn() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Walks the view tree depth first. Every view except the two edit-text types gets a listener
     * that reports the touch to both keyboard listeners and returns false, so the touch still
     * reaches the view.
     */
    public void setupUI(View view) {

        // Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof AvenirEditTextNoBack) && !(view instanceof AvenirEditText)) {

            view.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    try {
                        // A missing listener throws here and the exception is swallowed; the
                        // second call is then skipped too.
                        KeyBoardListenerSingleton.getInstance().getKeyboardListener().onScreenTouched(false, v);
                        KeyBoardListenerSingleton.getInstance().getKeyboardListenerTitle().onScreenTouched(false, v);
                    } catch (Exception e) {
                    }
                    return false;
                }

            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {

            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }

	/**
	 * Writes the changeCover preference synchronously with commit. After a single 500 ms timer
	 * tick it calls movePortada on the adapter and refreshes it.
	 */
	public void generaPortada(final View v) {
        RenrivioApplication.loadSharedPreferences().edit().putBoolean("changeCover",true).commit();
        showProgressDialog();
        CountDownTimer cdt = new CountDownTimer(500, 500) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                pAdapter.movePortada();
                pAdapter.notifyDataSetChanged();
            }
        };
        cdt.start();
	}

    /**
     * Writes the editCover flag and opens EditCoverActivity; the cover returned by that screen is
     * handled in onActivityResult under REQUEST_EDITCOVER.
     */
    public void editYourself(final View v) {
        RenrivioApplication.loadSharedPreferences().edit().putBoolean("editCover",true).commit();
        Intent myIntent = new Intent(this, EditCoverActivity.class);
        startActivityForResult(myIntent, REQUEST_EDITCOVER);
    }


    /**
     * Hands the adapter's album back to RenrivioAPI before leaving, unless DataStore holds a
     * current product.
     */
    @Override
    public void onBackPressed() {
        // Runs before super.onBackPressed so the album is handed over before the activity leaves.
        saveCurrentAlbum();
        super.onBackPressed();
    }

    /**
     * Sets the right button label in order of precedence. The default is Siguiente. It becomes
     * BTSave when no DataStore product exists and RenrivioAPI's order being edited has status
     * EDITING or MODIFYING. With a DataStore product the purchase label replaces both.
     */
    private void configuraActionBar() {
        configurePurchaseProcessActionBar(RenrivioMasterActivity.PurchaseSteps.STEP2);
        leftButton= (ImageButton)getActionBar().getCustomView().findViewById(R.id.leftbutton);
        rightButton= (AvenirButton)getActionBar().getCustomView().findViewById(R.id.rightButton);
        rightButton.setVisibility(View.VISIBLE);
        // Si entramos en modo edicion entonces no podemos mostrar next sino SAVE
        rightButton.setText(getResources().getString(R.string.Siguiente));
        if (DataStore.getInstance().getMyRenrivioCurrentProduct() == null && RenrivioAPI.getInstance().getCurrentOrderForEditing() !=null) {
            if (RenrivioAPI.getInstance().getCurrentOrderForEditing().getOrder_status().equals("EDITING") || RenrivioAPI.getInstance().getCurrentOrderForEditing().getOrder_status().equals("MODIFYING")) {
                rightButton.setText(getString(R.string.BTSave));
            }
        }
        // titleText must be assigned before setTitleHeader runs, because that method writes to it
        // and to leftButton.
        titleText = (AvenirTextView)getActionBar().getCustomView().findViewById(R.id.myTitle);
        if (DataStore.getInstance().getMyRenrivioCurrentProduct() != null) {
            rightButton.setText(getString(R.string.misAlbumsCellCompartido_comprar));
            setTitleHeader("");
        }else{
            setTitleHeader(getResources().getString(R.string.EditaAlbumKey));
        }
        rightButton.setBackgroundResource(R.drawable.greenbutton);
        rightButton.setTextColor(getResources().getColor(R.color.white));
        // Click rules: with a DataStore product it goes straight to purchase. An album with a
        // non-empty cover title first saves captions and cover positions. With an empty title a
        // yes/no dialog appears: yes flips to page 1 and puts the keyboard on the title field, and
        // no continues to purchase without a title. With no album it only logs an error.
        rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				RenrivioAlbum album = (RenrivioAlbum)RenrivioAPI.getInstance().getCurrentProduct();
                if (DataStore.getInstance().getMyRenrivioCurrentProduct() != null) {
                    setOrdenPortadaToAlbum();
                    goToCompra();
                }
                else if (album != null && !album.getTitleportada().equalsIgnoreCase("")) {
					savePhotoText(currentPage);
					setOrdenPortadaToAlbum();
                    goToCompra();
                }
				else if (album != null && album.getTitleportada().equalsIgnoreCase("")) {
                    DialogInterface.OnClickListener escolta1 = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    flipView.flipTo(1);
                                    pAdapter.currentAlbumtitle = (AvenirEditTextNoBack) flipView.findViewById(R.id.titolalbum);
                                    BZUtils.showKeyboard(PhotoBookActivity.this, pAdapter.currentAlbumtitle);
                                }
                            });

                        }
                    };
                    DialogInterface.OnClickListener escolta2 = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            savePhotoText(currentPage);
                            setOrdenPortadaToAlbum();
                            goToCompra();
                        }
                    };
					BZUtils.showSimpleMessageWithTwoButtons(
                            PhotoBookActivity.this,
                            getResources().getString(R.string.editalbum_afegirtitolalert),
                            getResources().getString(R.string.misDatos_si),
                            getResources().getString(R.string.misDatos_no),
                            escolta1,
                            escolta2);
				}
				else{
					LogBZ.e("ERROR, NO TENEMOS ALBUM");
				}
			}
		});
	}
	
	/**
	 * Only runs when DataStore holds no product. Adapter cover slots map as index 0 left-up, 1
	 * right-up, 2 left-down, 3 right-down and 4 center. Each slot is stored as a 1-based position
	 * in the album's photo list: a center photo at list index 6 is stored as 7.
	 */
	private void setOrdenPortadaToAlbum() {
		if (DataStore.getInstance().getMyRenrivioCurrentProduct() == null) {
			if (RenrivioAPI.getInstance().getCurrentProduct() != null && RenrivioAPI.getInstance().getCurrentProduct() instanceof RenrivioAlbum) {
				RenrivioAlbum album = (RenrivioAlbum)RenrivioAPI.getInstance().getCurrentProduct();
				if (pAdapter != null &&  pAdapter.getPortadaPhotos() != null && pAdapter.getPortadaPhotos().size() > 0) {
					// indexOf returns -1 for a photo that is not in the list, which is stored as
					// position 0.
					album.setPortada_center_position(pAdapter.currentAlbum.getPhotos().indexOf(pAdapter.getPortadaPhotos().get(4))+1);
					album.setPortada_leftup_position(pAdapter.currentAlbum.getPhotos().indexOf(pAdapter.getPortadaPhotos().get(0))+1);
					album.setPortada_rightup_position(pAdapter.currentAlbum.getPhotos().indexOf(pAdapter.getPortadaPhotos().get(1))+1);
					album.setPortada_leftdown_position(pAdapter.currentAlbum.getPhotos().indexOf(pAdapter.getPortadaPhotos().get(2))+1);
					album.setPortada_rightdown(pAdapter.currentAlbum.getPhotos().indexOf(pAdapter.getPortadaPhotos().get(3))+1);
					
				}
				else {
					// With no cover photos, the first five photos fill the slots: center 1,
					// left-up 2, right-up 3, left-down 4, right-down 5.
					album.setPortada_center_position(1);
					album.setPortada_leftup_position(2);
					album.setPortada_rightup_position(3);
					album.setPortada_leftdown_position(4);
					album.setPortada_rightdown(5);		
				}
				album.save();
				RenrivioAPI.getInstance().setCurrentProduct(album);
			}
			else {
				closeAllGarbageActivities();
			}
		}
	}

	/**
	 * Puts the adapter's album back into RenrivioAPI, but only when DataStore holds no product.
	 */
	private void saveCurrentAlbum() {
		if (DataStore.getInstance().getMyRenrivioCurrentProduct() == null) {
			RenrivioAPI.getInstance().setCurrentProduct(pAdapter.currentAlbum);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Cleared after super.onDestroy, so the next PhotoBookActivity starts in editing mode
		// unless DataStore is given a product again.
		DataStore.getInstance().setMyRenrivioCurrentProduct(null);
		
		if (pAdapter != null) {
			
			// Drops the adapter's references to the three drawn bitmaps; each is checked for null
			// before being cleared.
			if (pAdapter.rosetaPortada != null) {
				if (pAdapter.rosetaPortada.drawedBitmap != null) {
					pAdapter.rosetaPortada.drawedBitmap = null;
				}
			}
			
			if (pAdapter.rosetaInterior != null) {
				if (pAdapter.rosetaInterior.drawedBitmap != null) {
					pAdapter.rosetaInterior.drawedBitmap = null;
				}
			}
			
			if (pAdapter.contraPortada != null) {
				if (pAdapter.contraPortada.drawedBitmap != null) {
					pAdapter.contraPortada.drawedBitmap = null;
				}
			}
		}

        try {
            // Any exception while clearing the keep-screen-on flag is logged, so onDestroy still
            // completes.
            removeKeepScreenOn();
        } catch (Exception eio) {
            LogBZ.getInstance().printStackTrace(eio);
        }
		
	}

    /**
     * Also sets the left button listener, which closes the keyboard, hands the album to
     * RenrivioAPI, saves the current page's captions and finishes. Each call sets that listener
     * again.
     */
    public void setTitleHeader(CharSequence title) {
    	titleText.setText(title);
    	leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				BZUtils.hideKeyboard(PhotoBookActivity.this);
				saveCurrentAlbum();
				savePhotoText(currentPage);
				finish();
			}
		});
    }
	
	public void updateAdapter() {
		pAdapter.notifyDataSetChanged();

	}
	
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent i) {
		super.onActivityResult(requestCode, resultCode, i);
		switch (requestCode) {
		// On RESULT_OK the cover photo list is rebuilt from the album's stored 1-based positions,
		// in the slot order that setOrdenPortadaToAlbum reads. For example, a left-up position of
		// 3 selects photos.get(2).
		case REQUEST_EDITCOVER:
			if (resultCode == Activity.RESULT_OK) {
                // Set before the refresh so that chekcRefreshAdapter delays its dismissal of the
                // dialog shown next.
                fromEditYourself = true;
                showProgressDialog();
				RenrivioAlbum album = (RenrivioAlbum)RenrivioAPI.getInstance().getCurrentProduct();
                ArrayList<RenrivioPhoto> portadaLocalPathList = new ArrayList<RenrivioPhoto>();
                portadaLocalPathList.add(0,album.getPhotos().get(album.getPortada_leftup_position()-1));
                portadaLocalPathList.add(1,album.getPhotos().get(album.getPortada_rightup_position()-1));
                portadaLocalPathList.add(2,album.getPhotos().get(album.getPortada_leftdown_position()-1));
                portadaLocalPathList.add(3,album.getPhotos().get(album.getPortada_rightdown()-1));
                portadaLocalPathList.add(4,album.getPhotos().get(album.getPortada_center_position()-1));

                // The adapter's cover photos must be replaced before the positions below are
                // computed from them.
                pAdapter.setPortadaPhotos(portadaLocalPathList);

				// Positions are recomputed against pAdapter.currentAlbum, not album, so they follow
				// the adapter's photo list.
				album.setPortada_center_position(pAdapter.currentAlbum.getPhotos().indexOf(pAdapter.getPortadaPhotos().get(4))+1);
				album.setPortada_leftup_position(pAdapter.currentAlbum.getPhotos().indexOf(pAdapter.getPortadaPhotos().get(0))+1);
				album.setPortada_rightup_position(pAdapter.currentAlbum.getPhotos().indexOf(pAdapter.getPortadaPhotos().get(1))+1);
				album.setPortada_leftdown_position(pAdapter.currentAlbum.getPhotos().indexOf(pAdapter.getPortadaPhotos().get(2))+1);
				album.setPortada_rightdown(pAdapter.currentAlbum.getPhotos().indexOf(pAdapter.getPortadaPhotos().get(3))+1);
                // Puts the updated album back into RenrivioAPI before the adapter is refreshed.
                RenrivioAPI.getInstance().setCurrentProduct(album);

                pAdapter.notifyDataSetChanged();
			}
			break;
		}
	}

}
