/*
 * Presents one photo album as the pages of a book-style list. Page 0 shows the portada bitmap,
 * page 1 the interior and contraportada bitmaps with the editable album title, the second-to-last
 * page an editable message, and every page in between two photos with editable photo texts. The
 * constructor picks the album, checks its five stored portada positions and builds shared
 * handlers; getView inflates a layout per position and attaches those handlers. Editing works only
 * while DataStore holds no current product; otherwise touch handlers consume events and empty
 * texts are hidden. The fields currenttitol, currentAlbumtitle and currentContraportadatitle
 * record which text field is active, so the keyboard listener, onHideKeyBoard and the text
 * watchers act on the same one.
 */
package com.renrivio.renrivio.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bzutils.BZScreenHelper;
import com.bzutils.BZUtils;
import com.bzutils.LogBZ;
import com.renrivio.renrivio.PhotoBookActivity;
import com.renrivio.renrivio.R;
import com.renrivio.renrivio.config.DataStore;
import com.renrivio.renrivio.controllers.RenrivioAPI;
import com.renrivio.renrivio.controllers.TrackingManager;
import com.renrivio.renrivio.listeners.DrawingRosetaListener;
import com.renrivio.renrivio.listeners.KeyBoardListenerSingleton;
import com.renrivio.renrivio.listeners.KeyBoardListenerSingleton.RenrivioKeyboardCloseListener;
import com.renrivio.renrivio.model.RenrivioAlbum;
import com.renrivio.renrivio.model.RenrivioPhoto;
import com.renrivio.renrivio.model.RenrivioProduct.RenrivioProductType;
import com.renrivio.renrivio.utils.AvenirEditText;
import com.renrivio.renrivio.utils.AvenirEditTextNoBack;
import com.renrivio.renrivio.utils.AvenirTextView;
import com.renrivio.renrivio.utils.RosetaPortada;
import com.renrivio.renrivio.utils.RosetaPortada.RosetaType;

import java.util.ArrayList;

/**
 * getCount, getItemViewType and getView all derive the page layout from
 * currentAlbum.getNumPages(), so they agree on which position is which kind of page.
 */
public class PhotoAlbumAdapter extends BaseAdapter implements ListAdapter {

	/**
	 * The checkText flag is set in onTextChanged and cleared at the end of afterTextChanged, so
	 * afterTextChanged acts only when onTextChanged ran for the same edit.
	 */
	private abstract class MyTextWatcher implements TextWatcher {
		boolean checkText = false;
	}
	
	/**
	 * Handed to rosetaPortada each time getPortadaImage draws the portada view, just before the
	 * bitmap is requested.
	 */
	private DrawingRosetaListener portadaListener;
	
	public DrawingRosetaListener getPortadaListener() {
		return portadaListener;
	}

	public void setPortadaListener(DrawingRosetaListener portadaListener) {
		this.portadaListener = portadaListener;
	}

	public DrawingRosetaListener getInteriorListener() {
		return interiorListener;
	}

	public void setInteriorListener(DrawingRosetaListener interiorListener) {
		this.interiorListener = interiorListener;
	}

	/**
	 * Handed to rosetaInterior each time getPortadaImage draws any view type other than the
	 * portada view.
	 */
	private DrawingRosetaListener interiorListener;
    
    /**
     * The context must be a PhotoBookActivity, because it is cast to that type below and a
     * different Activity throws ClassCastException here.
     */
    public PhotoAlbumAdapter(Activity context) {
        this.inflater = LayoutInflater.from(context);
        this.ctx = context;
        
        pbActivity = (PhotoBookActivity) context;
        
        imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        
        // A product held by DataStore takes precedence over RenrivioAPI's current product, and
        // every handler below also treats a non-null DataStore product as the mode where fields
        // cannot be edited.
        if (DataStore.getInstance().getMyRenrivioCurrentProduct() == null) {
			currentAlbum = (RenrivioAlbum)RenrivioAPI.getInstance().getCurrentProduct();
		} else {
			currentAlbum = (RenrivioAlbum)DataStore.getInstance().getMyRenrivioCurrentProduct();
		}

        // Shared touch handler for the album title field on page 1; it records the touched field
        // in currentAlbumtitle so the keyboard listener and onHideKeyBoard can release it later.
        onTouchEditTextAlbum = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (DataStore.getInstance().getMyRenrivioCurrentProduct() == null) {
					AvenirEditTextNoBack edittext = (AvenirEditTextNoBack)v;
					edittext.setBackgroundResource(R.drawable.greendiscontinousborderline);
					edittext.setCursorVisible(true);			
					currentAlbumtitle = edittext;					
					// Returning false lets the EditText process the touch itself, so it gains
					// focus and shows its cursor; the true in the other branch consumes the touch,
					// which keeps the field from being edited.
					return false;					
				} else {
					return true;
				}
			}
        };
        
    	focusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {}
        };
        
        // On the keyboard's Done action, stores the field's text as the title of RenrivioAPI's
        // current product; any exception from that cast or from tracking is only logged, so the
        // field still loses its highlight.
        actionListener = new TextView.OnEditorActionListener() {
    		@Override
    		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {    			
    			if (actionId == EditorInfo.IME_ACTION_DONE) {
    				AvenirEditTextNoBack edittext = (AvenirEditTextNoBack)v;
    				edittext.setBackgroundColor(Color.TRANSPARENT);
    				edittext.setCursorVisible(false);    				
    				try {
    					((RenrivioAlbum)RenrivioAPI.getInstance().getCurrentProduct()).setTitleportada(v.getText().toString());
    					TrackingManager.getSharedIntance().trackEventWithProductType("WriteAlbumTitle", RenrivioProductType.RenrivioProductPhotobook, context);    					
    				} catch (Exception e) {
    					LogBZ.printStackTrace(e);
    				}
    			}

    			// Returning false leaves the default Done handling to the keyboard.
    			return false;
    		}
        };
        
        // Clearing the message field fires textLineObserver, which is attached to that same field,
        // so the empty text is also stored as textRecordatorio.
        nosoyhabladorListener = new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if (DataStore.getInstance().getMyRenrivioCurrentProduct() == null) {
					currentContraportadatitle.setText("");
				}
			}
		};    	
        
		// A single watcher instance shared by the message field; it always acts on
		// currentContraportadatitle, which getView sets to the most recently inflated message
		// field.
		textLineObserver = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				
				if (DataStore.getInstance().getMyRenrivioCurrentProduct() == null) {
					// More than five laid-out lines counts as too long. The text is then reset to
					// the last value stored on the product, so the overflowing edit is discarded,
					// and a dialog is shown; showingMaxCharsDialog keeps a second dialog from
					// opening until it is dismissed.
					if (currentContraportadatitle.getLineCount() > 5 && showingMaxCharsDialog == false) {
						currentContraportadatitle.setText(((RenrivioAlbum)RenrivioAPI.getInstance().getCurrentProduct()).getTextRecordatorio());
						TrackingManager.getSharedIntance().trackEventWithProductType("WriteAlbumMessage", RenrivioProductType.RenrivioProductPhotobook, context);
						
						showingMaxCharsDialog = true;
						BZUtils.showSimpleMessage(ctx, ctx.getString(R.string.editalbum_maxcharsphoto), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingMaxCharsDialog = false;
								BZUtils.hideKeyboard(ctx);
								pbActivity.rightButton.setVisibility(View.VISIBLE);	
							}
						});
					} else {
						
						// Replace characters beyond one byte with spaces
						String newTxt = s.toString();
						boolean needsUpdate = false;
						// A char whose hex form is longer than two digits is above 0xFF; 'ñ' (f1)
						// is kept and '€' (20ac) becomes a space. Each assignment in this loop
						// starts again from s, so only the last offending char's replacement
						// survives; for "€a✓" the loop ends with "€a ". The second loop goes over
						// that result and yields "  a ". Both halves of a surrogate pair are above
						// 0xFF, so an emoji becomes two spaces.
						for (int i = 0; i < s.toString().length(); i++) {
							String txt = Integer.toHexString(s.charAt(i));
							if (txt.length() > 2) {
								newTxt = s.toString().replace(s.charAt(i), ' ');
								needsUpdate = true;
							}
						}
						
						for (int i = 0; i < newTxt.length(); i++) {
							String txt = Integer.toHexString(newTxt.charAt(i));
							if (txt.length() > 2) {
								newTxt = newTxt.replace(newTxt.charAt(i), ' ');
								needsUpdate = true;
							}
						}
						// The watcher is detached around setText so that writing the cleaned text
						// does not run afterTextChanged again; the cursor is then moved to the end
						// of the new text.
						if(needsUpdate) {
							currentContraportadatitle.removeTextChangedListener(this);
							currentContraportadatitle.setText(newTxt);
							currentContraportadatitle.setSelection(newTxt.length());
							currentContraportadatitle.addTextChangedListener(this);
						}
						TrackingManager.getSharedIntance().trackEventWithProductType("WriteAlbumMessage", RenrivioProductType.RenrivioProductPhotobook, ctx);						
						((RenrivioAlbum)RenrivioAPI.getInstance().getCurrentProduct()).setTextRecordatorio(currentContraportadatitle.getText().toString());
					}					
				}
			}
		};
			
	    // The singleton keeps this handler for screen touches, passing whether the keyboard should
	    // hide and the touched view; view is cast to AvenirEditTextNoBack before anything else
	    // runs.
	    KeyBoardListenerSingleton.getInstance().setKeyboardListener(new RenrivioKeyboardCloseListener() {
	    	@Override
	    	public void onScreenTouched(boolean hideKeyBoard, View view) {	    		
	    		AvenirEditTextNoBack edittext = (AvenirEditTextNoBack)view;
	    		// Only a call that follows a call with hideKeyBoard true gets past this point. For
	    		// example, a call with true moves backTime from 0 to 1 and returns; the next call
	    		// resets it to 0 and continues. A call with false while backTime is 0 returns and
	    		// changes nothing.
	    		if(backTime > 0) {
	    			backTime = 0;
	    		} else {
	    			if (hideKeyBoard) {
	    				backTime ++;
	    			}
	    			return;
	    		}
	    		// A focused photo text field is released first; if it is empty, the hint is
	    		// restored so the page does not show a blank field.
	    		if (currenttitol != null && currenttitol.hasFocus()) {
	    			currenttitol.setBackgroundColor(Color.TRANSPARENT);
	    			if (currenttitol.length() == 0) {
	    				currenttitol.setHint(context.getString(R.string.albumPhotoHint));
	    			}
	    			BZUtils.hideKeyboard(ctx);
	    			pbActivity.rightButton.setVisibility(View.VISIBLE);					
	    			currenttitol.setCursorVisible(false);
	    			currenttitol = null;
	    			pbActivity.rightButton.setVisibility(View.VISIBLE);
	    		} else if (currentAlbumtitle != null && currentAlbumtitle.hasFocus()) {
	    			edittext.setBackgroundColor(Color.TRANSPARENT);
	    			BZUtils.hideKeyboard(ctx);
	    			edittext.setCursorVisible(false);
	    			((RenrivioAlbum)RenrivioAPI.getInstance().getCurrentProduct()).setTitleportada(edittext.getText().toString());
	    			currentAlbumtitle = null;
	    			pbActivity.rightButton.setVisibility(View.VISIBLE);
	    		} else {
	    			// When no edited field has focus, a touch that asks to hide the keyboard
	    			// closes the activity.
	    			if (hideKeyBoard) {
	    				ctx.finish();
	    			}
	    		}
	    	}
	    });
	    
	    // Registers a title handler that does nothing.
	    KeyBoardListenerSingleton.getInstance().setKeyboardListenerTitle(new RenrivioKeyboardCloseListener() {
	    	@Override
	    	public void onScreenTouched(boolean hideKeyBoard, View view) {
	    	}
	    });
        
		// At least five photos are needed to fill the five portada slots; otherwise an error
		// dialog is shown and the rosetas stay null.
		portadaPhotos = new ArrayList<RenrivioPhoto>();
		if(currentAlbum != null && currentAlbum.getPhotos() != null && currentAlbum.getPhotos().size() >= 5){
			try{
				// Stored positions are 1-based, so each one is reduced by 1. The list order is
				// leftup, rightup, leftdown, rightdown, center, which movePortada keeps too.
				portadaIndex = currentAlbum.getPortada_center_position() - 1;  
				portadaPhotos.add(currentAlbum.getPhotos().get(currentAlbum.getPortada_leftup_position() - 1));
				portadaPhotos.add(currentAlbum.getPhotos().get(currentAlbum.getPortada_rightup_position() - 1));
				portadaPhotos.add(currentAlbum.getPhotos().get(currentAlbum.getPortada_leftdown_position() - 1));
				portadaPhotos.add(currentAlbum.getPhotos().get(currentAlbum.getPortada_rightdown() - 1));
				portadaPhotos.add(currentAlbum.getPhotos().get(currentAlbum.getPortada_center_position() - 1));
			}catch(IndexOutOfBoundsException e){
				// Stored cover positions are out of range: reset them to the first five photos
				portadaPhotos.clear();
				currentAlbum.setPortada_center_position(1); 
				currentAlbum.setPortada_leftup_position(2);
				currentAlbum.setPortada_rightup_position(3);
				currentAlbum.setPortada_leftdown_position(4);
				currentAlbum.setPortada_rightdown(5);
				// With center set to 1, portadaIndex below becomes 0, and since the album has at
				// least five photos, indices 0 to 4 are all valid.
				currentAlbum.save();
				portadaIndex = currentAlbum.getPortada_center_position() - 1;  
				portadaPhotos.add(currentAlbum.getPhotos().get(currentAlbum.getPortada_leftup_position() - 1));
				portadaPhotos.add(currentAlbum.getPhotos().get(currentAlbum.getPortada_rightup_position() - 1));
				portadaPhotos.add(currentAlbum.getPhotos().get(currentAlbum.getPortada_leftdown_position() - 1));
				portadaPhotos.add(currentAlbum.getPhotos().get(currentAlbum.getPortada_rightdown() - 1));
				portadaPhotos.add(currentAlbum.getPhotos().get(currentAlbum.getPortada_center_position() - 1));
			}
			// Each roseta is given a seventh of the screen width, using integer division; a
			// 1080-pixel-wide screen gives 154.
			rosetaPortada = new RosetaPortada(context, BZScreenHelper.getScreenWidth(context) / 7);		
			contraPortada = new RosetaPortada(context, BZScreenHelper.getScreenWidth(context) / 7);	
			rosetaInterior = new RosetaPortada(context, BZScreenHelper.getScreenWidth(context) / 7);
		}else{
			// Closing the dialog finishes the activity. Until then getPortadaImage and
			// getContraPortadaImage return null because the rosetas were not created.
			BZUtils.showSimpleMessage(ctx, ctx.getString(R.string.error_portada_album), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ctx.finish();	
				}
			});
		}
    }
        
    /**
     * The portada view type uses rosetaPortada with portadaListener, and every other type uses
     * rosetaInterior with interiorListener. Both draw from the same portadaPhotos list, and null
     * is returned when the chosen roseta was not created.
     */
    private Bitmap getPortadaImage(RosetaType mRosetaType){
    	Bitmap bmp = null;
    	if(mRosetaType == RosetaType.kRosetaPortadaView){
    		if (rosetaPortada != null) {
    			rosetaPortada.setDrawingRosetaListener(portadaListener);    			
    			rosetaPortada.setPortadaPhotos(portadaPhotos);
    			bmp = rosetaPortada.getRosetaBitmap(mRosetaType);
    		}
    	}else{
			if (rosetaInterior != null) {
				rosetaInterior.setDrawingRosetaListener(interiorListener);    			
				rosetaInterior.setPortadaPhotos(portadaPhotos);
				bmp = rosetaInterior.getRosetaBitmap(mRosetaType);
			}
    	}
        return bmp;
    }
    
    /**
     * Draws contraPortada as a portada view with a null photo list.
     */
    private Bitmap getContraPortadaImage(){
    	Bitmap bmp = null;
    	if (contraPortada != null) {
			contraPortada.setPortadaPhotos(null);
			bmp = contraPortada.getRosetaBitmap(RosetaType.kRosetaPortadaView);
		}    	
        return bmp;
    }
    
    private static enum PageSide {
        kLeftSidePage,
        kRightSidePage
    };
    
    /**
     * These values run from 0 to 4, which is the range Android requires getItemViewType to stay
     * within when getViewTypeCount returns 5.
     */
    static class PhotoAlbumAdapterViewType
    {
        public static int PORTADA_CERRADA              = 0;
        public static int PORTADA_ABIERTA              = 1;
        public static int ALBUM_ABIERTO                = 2;
        public static int TAPA_CERRADA                 = 3;
        public static int CELDA_COMENTARIO             = 4;
    };
        
    /**
     * Shared length limit for whichever title field was last touched: getView sets it to 30 when
     * it builds page 1, and the photo text handlers set it to 20.
     */
    public int SIZELIMIT = 30;
    /**
     * Counts pending keyboard-hide touches; the keyboard listener acts only when this value is 1
     * and then resets it.
     */
    private int backTime = 0;
    
	private LayoutInflater inflater; 
		
	PhotoBookActivity pbActivity;
	public RenrivioAlbum currentAlbum;
	/**
	 * The photo text field being edited, set by the edit buttons and touch handlers and cleared by
	 * onHideKeyBoard and the keyboard listener.
	 */
	public AvenirEditTextNoBack currenttitol;
	/**
	 * The album title field being edited; any photo text field that becomes active sets this back
	 * to null, so at most one of the two is active.
	 */
	public AvenirEditTextNoBack currentAlbumtitle;
	public AvenirEditTextNoBack currentAlbumTitleForActivity;
	/**
	 * The message field on the second-to-last page; both textLineObserver and
	 * nosoyhabladorListener act on it.
	 */
	public AvenirEditText currentContraportadatitle;
	public ImageView photoPortada;
	public RosetaPortada rosetaPortada;
	public RosetaPortada contraPortada;
	public RosetaPortada rosetaInterior;
	
	Activity ctx;
	
	InputMethodManager imm;
	int portadaIndex = 0;
    /**
     * Only the length of this array is used, as the view type count.
     */
    int[] currentViewTypes = {PhotoAlbumAdapterViewType.PORTADA_CERRADA, PhotoAlbumAdapterViewType.PORTADA_ABIERTA, PhotoAlbumAdapterViewType.ALBUM_ABIERTO, PhotoAlbumAdapterViewType.TAPA_CERRADA, PhotoAlbumAdapterViewType.CELDA_COMENTARIO};
    View.OnTouchListener onTouchEditTextAlbum;
    private View.OnFocusChangeListener focusChangeListener;
    TextView.OnEditorActionListener actionListener;
    View.OnClickListener nosoyhabladorListener;
    TextWatcher textLineObserver;
    
    /**
     * Shared by all the length-limit dialogs, so at most one of them is open at a time, whichever
     * field triggered it.
     */
    private boolean showingMaxCharsDialog = false;
    
    
    private ArrayList<RenrivioPhoto> portadaPhotos;

	
    /**
     * The checks for 0 and 1 come first, so in a 3-page album position 1 is PORTADA_ABIERTA even
     * though it is also numPages-2, and position 2 is TAPA_CERRADA.
     */
    @Override
    public int getItemViewType(int position) {
        int viewType = 0;
        if (position == 0) {
            viewType = PhotoAlbumAdapterViewType.PORTADA_CERRADA;
        } else if (position == 1) {
            viewType = PhotoAlbumAdapterViewType.PORTADA_ABIERTA;
        } else if (position == currentAlbum.getNumPages() - 1) {
            viewType = PhotoAlbumAdapterViewType.TAPA_CERRADA;
        } else if (position == currentAlbum.getNumPages() - 2) {
            viewType = PhotoAlbumAdapterViewType.CELDA_COMENTARIO;
        } else {
            viewType = PhotoAlbumAdapterViewType.ALBUM_ABIERTO;
        }
        
        return viewType;
    }
 
    @Override
    public int getViewTypeCount() {
        return currentViewTypes.length;        
    }

    @Override
	public int getCount() {
    	int pages = 0;
    	if (currentAlbum == null) {
    		pages = 0;
    		pbActivity.finish();
    	} else {
    		pages = currentAlbum.getNumPages();
    	}
    	    	
        return pages;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	  /**
	   * Holds the views found in one inflated page layout; only the fields that match the page
	   * type are filled.
	   */
	  static class ViewHolder {
		  AvenirEditTextNoBack titolfoto1;
		  AvenirEditTextNoBack titolfoto2;
		  AvenirEditTextNoBack editTextTitleAlbum;
		  AvenirEditText edittextultimapagina;
		  ImageButton editButton1;
		  ImageButton editButton2;
		  ProgressBar imgProgress;
		  AvenirTextView soyhablador;
		  public int type;
		  
		  public ViewHolder(int type) {
			  this.type = type;
		  }
	  }
	
	/**
	 * convertView is never used, so each call inflates a new layout and attaches new listeners.
	 * The position branches mirror getItemViewType.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
	
		RenrivioPhoto photo;
		int viewType = getItemViewType(position);
		final PhotoAlbumAdapter.ViewHolder holder = new PhotoAlbumAdapter.ViewHolder(viewType);
		
		View view = null;
		
		switch (position) {
		case 0:
			view = inflater.inflate(R.layout.albumceldaportada, null);
			break;
		case 1:
			view = inflater.inflate(R.layout.albumceldareverso, null);
			holder.editTextTitleAlbum = (AvenirEditTextNoBack) view.findViewById(R.id.titolalbum);
			// The newest page-1 title field becomes the active album title field as soon as it is
			// inflated.
			currentAlbumtitle = holder.editTextTitleAlbum;
			
			break;
		default:
			if (position == currentAlbum.getNumPages() - 1) {
				view = inflater.inflate(R.layout.albumceldaultima, null);
			} else if (position == currentAlbum.getNumPages() - 2) {
				view = inflater.inflate(R.layout.albumceldacomentario, null);
				holder.edittextultimapagina = (AvenirEditText) view.findViewById(R.id.edittextultimapagina);
				holder.soyhablador = (AvenirTextView) view.findViewById(R.id.soyhablador);			
	 			// Rebinds the shared message field to this newly inflated one, so textLineObserver
	 			// and the reset click listener act on it.
	 			currentContraportadatitle = holder.edittextultimapagina; 
			} else {
				view = inflater.inflate(R.layout.albumceldamultiple, null);
				holder.titolfoto1 = (AvenirEditTextNoBack) view.findViewById(R.id.titolfoto1);
	 			holder.titolfoto2 = (AvenirEditTextNoBack) view.findViewById(R.id.titolfoto2);
	 			holder.editButton1 = (ImageButton) view.findViewById(R.id.leftTitleButton);
	 			holder.editButton2 = (ImageButton) view.findViewById(R.id.rightTitleButton);	 		  	
	 			holder.imgProgress = (ProgressBar) view.findViewById(R.id.progressBar2);
			}
			break;
		}		
		
		view.setTag(holder);
		
		//Portada
		
		if (position == 0) { //caratula
			photoPortada = (ImageView) view.findViewById(R.id.photoPortada);
			Bitmap bitmap = getPortadaImage(RosetaType.kRosetaPortadaView);
			photoPortada.setImageBitmap(bitmap);
			
		} else if (position == 1) {  //reverso portada
			if(currentAlbum != null) {
				holder.editTextTitleAlbum.setText(currentAlbum.getTitleportada());
			}
			// Outside editing mode, an empty album title is hidden.
			if (DataStore.getInstance().getMyRenrivioCurrentProduct() != null && currentAlbum.getTitleportada().equals("")) {
				holder.editTextTitleAlbum.setVisibility(View.INVISIBLE);
			} else {
				holder.editTextTitleAlbum.setVisibility(View.VISIBLE);
			}
			
			// Page 1 resets the shared limit to 30 for the album title.
			SIZELIMIT = 30;
			
			ImageView interior = (ImageView) view.findViewById(R.id.photoPortadaInterior);
			Bitmap bitmapInterior = getPortadaImage(RosetaType.kRosetaInteriorView);
			interior.setImageBitmap(bitmapInterior);
			
			ImageView contraportada = (ImageView) view.findViewById(R.id.contraPortada);
			Bitmap bitmapcontraportada = getContraPortadaImage();
			contraportada.setImageBitmap(bitmapcontraportada);			
			
			// The touch and Done handlers are shared instances built in the constructor; the
			// length watcher below is created anew for each inflated field.
			holder.editTextTitleAlbum.setOnTouchListener(onTouchEditTextAlbum);
			
			holder.editTextTitleAlbum.setOnEditorActionListener(actionListener);
			
			//listener to check for max_chars on text changed
			holder.editTextTitleAlbum.addTextChangedListener(new MyTextWatcher() {
				MyTextWatcher tw = this;

				@Override
				public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {}
				
				@Override
				public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
					this.checkText = true;
				}	
				
				@Override
				public void afterTextChanged(Editable s) {
					// Acts only while editing and only when the activity reports page 1 as
					// current. A text of 30 or more characters opens the dialog, and the title is
					// saved when the dialog is dismissed; at exactly 30 with a dialog already
					// open, the second branch saves it instead.
					if (DataStore.getInstance().getMyRenrivioCurrentProduct() == null && checkText) {
						if (s.toString().length() >= SIZELIMIT && showingMaxCharsDialog == false && ((PhotoBookActivity) ctx).currentPage == 1) {
							
							showingMaxCharsDialog = true;
							BZUtils.showSimpleMessage(ctx, ctx.getString(R.string.editalbum_maxcharsphoto), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									holder.editTextTitleAlbum.setBackgroundColor(Color.TRANSPARENT);
									holder.editTextTitleAlbum.setCursorVisible(false);
									((RenrivioAlbum)RenrivioAPI.getInstance().getCurrentProduct()).setTitleportada(holder.editTextTitleAlbum.getText().toString());
									onHideKeyBoard(true);
									currentAlbumtitle = null;
									pbActivity.rightButton.setVisibility(View.VISIBLE);
									showingMaxCharsDialog = false;
								}
							});
							
						} else if (s.toString().length() <= SIZELIMIT && holder.editTextTitleAlbum != null && ((PhotoBookActivity) ctx).currentPage == 1) {
							
							// Replace characters beyond one byte with spaces
							String newTxt = s.toString();
							boolean needsUpdate = false;
							for (int i = 0; i < s.toString().length(); i++) {
								String txt = Integer.toHexString(s.charAt(i));
								if (txt.length() > 2) {
									newTxt = s.toString().replace(s.charAt(i), ' ');
									needsUpdate = true;
								}
							}
							
							for (int i = 0; i < newTxt.length(); i++) {
								String txt = Integer.toHexString(newTxt.charAt(i));
								if (txt.length() > 2) {
									newTxt = newTxt.replace(newTxt.charAt(i), ' ');
									needsUpdate = true;
								}
							}
							if(needsUpdate) {
								holder.editTextTitleAlbum.removeTextChangedListener(this);
								holder.editTextTitleAlbum.setText(newTxt);
								holder.editTextTitleAlbum.setSelection(newTxt.length());
								holder.editTextTitleAlbum.addTextChangedListener(this);
								
							}
							((RenrivioAlbum)RenrivioAPI.getInstance().getCurrentProduct()).setTitleportada(newTxt);
						}
					}
					this.checkText = false;
				}
			});
			
	    	// Writes the text just shown back to RenrivioAPI's current product, so the stored
	    	// title matches the field while editing.
	    	if (RenrivioAPI.getInstance().getCurrentProduct() != null && DataStore.getInstance().getMyRenrivioCurrentProduct() == null) {
	    		((RenrivioAlbum)RenrivioAPI.getInstance().getCurrentProduct()).setTitleportada(holder.editTextTitleAlbum.getText().toString());
	    	}			
			
		} else if (position == currentAlbum.getNumPages()  - 2) {	//ultima pagina comentario

			// Adds underlining to the existing paint flags rather than replacing them.
			holder.soyhablador.setPaintFlags(holder.soyhablador.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);			
			holder.soyhablador.setOnClickListener(nosoyhabladorListener);
									
			if (DataStore.getInstance().getMyRenrivioCurrentProduct() != null) {
				holder.soyhablador.setVisibility(View.INVISIBLE);
			} else {
				holder.soyhablador.setVisibility(View.VISIBLE);
			}
			
			// Outside editing mode, a null or empty message is hidden. The null case is checked
			// first, so equals is never called on null.
			if (DataStore.getInstance().getMyRenrivioCurrentProduct() != null && currentAlbum.getTextRecordatorio() == null) {
				holder.edittextultimapagina.setVisibility(View.INVISIBLE);
				
			} else if (DataStore.getInstance().getMyRenrivioCurrentProduct() != null && currentAlbum.getTextRecordatorio().equals("")) {
				holder.edittextultimapagina.setVisibility(View.INVISIBLE);
				
			} else
			if (DataStore.getInstance().getMyRenrivioCurrentProduct() != null) {
				holder.edittextultimapagina.setVisibility(View.VISIBLE);
				holder.edittextultimapagina.setText(currentAlbum.getTextRecordatorio());			
				holder.edittextultimapagina.setBackgroundResource(0);
				
			} else {
				holder.edittextultimapagina.setVisibility(View.VISIBLE);
				holder.edittextultimapagina.setText(currentAlbum.getTextRecordatorio());			
				holder.edittextultimapagina.setBackgroundResource(R.drawable.greendiscontinousborderline);
			}			
			
			// Consumes touches outside editing mode so the message cannot be edited; while
			// editing, it returns false so the field handles the touch itself.
			holder.edittextultimapagina.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (DataStore.getInstance().getMyRenrivioCurrentProduct() != null) {
						return true;
					}
					
					return false;
				}				
			});
			
			// Attaching the shared watcher again on each getView adds it to every newly inflated
			// field.
			holder.edittextultimapagina.addTextChangedListener(textLineObserver);
			
		} else if (position == currentAlbum.getNumPages() - 1) {  //ultima pagina
			
			LogBZ.d("ultima página");
			
		} else {
			// In this watcher checkText is set in beforeTextChanged, so only a change that passed
			// through the before callback is checked.
			holder.titolfoto1.addTextChangedListener(new TextWatcher() {
				private boolean checkText = false;
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					checkText = true;
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					// Photo title watchers act only for the current page, and only while their own
					// field is currenttitol, which the touch and edit-button handlers point at the
					// field being edited.
					if (DataStore.getInstance().getMyRenrivioCurrentProduct() == null && checkText && ((PhotoBookActivity) ctx).currentPage == position) {
					// Reaching the limit only opens the dialog; the text stays and nothing is
					// saved in this call.
					if (s.toString().length() >= SIZELIMIT && showingMaxCharsDialog == false) {
						
							showingMaxCharsDialog = true;
							BZUtils.showSimpleMessage(ctx, ctx.getString(R.string.editalbum_maxcharsphoto), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									showingMaxCharsDialog = false;							
									BZUtils.hideKeyboard(ctx);
									pbActivity.rightButton.setVisibility(View.VISIBLE);
								}
							});
							
						} else if (s.toString().length() <= SIZELIMIT && currenttitol == holder.titolfoto1) {
							// Replace characters beyond one byte with spaces
							String newTxt = s.toString();
							// Same two-pass replacement as in the message watcher, but the cleaned
							// text is written through currenttitol, which the guard above requires
							// to be this watcher's own field.
							boolean needsUpdate = false;
							for (int i = 0; i < s.toString().length(); i++) {
								String txt = Integer.toHexString(s.charAt(i));
								if (txt.length() > 2) {
									newTxt = s.toString().replace(s.charAt(i), ' ');
									needsUpdate = true;
								}
							}
							
							for (int i = 0; i < newTxt.length(); i++) {
								String txt = Integer.toHexString(newTxt.charAt(i));
								if (txt.length() > 2) {
									newTxt = newTxt.replace(newTxt.charAt(i), ' ');
									needsUpdate = true;
								}
							}
							if(needsUpdate) {
								currenttitol.removeTextChangedListener(this);
								currenttitol.setText(newTxt);
								currenttitol.setSelection(newTxt.length());
								currenttitol.addTextChangedListener(this);
							}
							TrackingManager.getSharedIntance().trackEventWithProductType("WritePhotoTitle", RenrivioProductType.RenrivioProductPhotobook, ctx);
							// The tag holds the photo index set below, so the text goes to the
							// photo shown on that side of the page.
							currentAlbum.getPhotos().get((Integer)currenttitol.getTag()).setPhoto_text(newTxt);
							
							
						}
					}
					checkText = false;
				}
			});
									
			// Same checks as the left watcher, except that the save is wrapped in a try and no
			// tracking event is sent.
			holder.titolfoto2.addTextChangedListener(new TextWatcher() {
				private boolean checkText = false;
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					checkText = true;
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					if (DataStore.getInstance().getMyRenrivioCurrentProduct() == null && checkText && ((PhotoBookActivity) ctx).currentPage == position) {
						if (s.toString().length() >= SIZELIMIT && showingMaxCharsDialog == false) {
							showingMaxCharsDialog = true;
							BZUtils.showSimpleMessage(ctx, ctx.getString(R.string.editalbum_maxcharsphoto), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									showingMaxCharsDialog = false;
									BZUtils.hideKeyboard(ctx);
									pbActivity.rightButton.setVisibility(View.VISIBLE);
								}
							});
							
						} else if (s.toString().length() <= SIZELIMIT && currenttitol == holder.titolfoto2) {													
							// Replace characters beyond one byte with spaces
							String newTxt = s.toString();
							boolean needsUpdate = false;
							for (int i = 0; i < s.toString().length(); i++) {
								String txt = Integer.toHexString(s.charAt(i));
								if (txt.length() > 2) {
									newTxt = s.toString().replace(s.charAt(i), ' ');
									needsUpdate = true;
								}
							}
							
							for (int i = 0; i < newTxt.length(); i++) {
								String txt = Integer.toHexString(newTxt.charAt(i));
								if (txt.length() > 2) {
									newTxt = newTxt.replace(newTxt.charAt(i), ' ');
									needsUpdate = true;
								}
							}
							if(needsUpdate) {
								currenttitol.removeTextChangedListener(this);
								currenttitol.setText(newTxt);
								currenttitol.setSelection(newTxt.length());
								currenttitol.addTextChangedListener(this);
							}
							
							// Any exception while storing the text is only logged.
							try {
								currentAlbum.getPhotos().get((Integer)currenttitol.getTag()).setPhoto_text(newTxt);
							} catch (Exception e) { 
								LogBZ.printStackTrace(e);
							}
						}
					}
					checkText = false;
				}
			});
		
			// Both fields share the constructor's focus listener, which does nothing.
			holder.titolfoto1.setOnFocusChangeListener(focusChangeListener);
			holder.titolfoto2.setOnFocusChangeListener(focusChangeListener);

			// Page p shows photos 2p-4 and 2p-3, because pages 0 and 1 come before the first photo
			// page; page 2 holds photos 0 and 1, and page 3 holds photos 2 and 3.
			holder.titolfoto1.setTag(position * 2 - 4);
			holder.titolfoto2.setTag(position * 2 - 3);
			
			// Switches the left side to editing: the previous field is released without hiding the
			// keyboard, the field replaces the button, and the right button of the activity is
			// hidden while editing.
			holder.editButton1.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					SIZELIMIT = 20;
					onHideKeyBoard(false);
					
					holder.editButton1.setVisibility(View.INVISIBLE);
					holder.titolfoto1.setVisibility(View.VISIBLE);
					BZUtils.showKeyboard(pbActivity, holder.titolfoto1);
					  
					AvenirEditTextNoBack edittext = holder.titolfoto1;
					edittext.setBackgroundResource(R.drawable.greendiscontinousborderline);
					currenttitol = edittext;
					currentAlbumtitle = null;
					edittext.setCursorVisible(true);
					pbActivity.rightButton.setVisibility(View.INVISIBLE);
				}
			});
			
			holder.editButton2.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					SIZELIMIT = 20;
					onHideKeyBoard(false);
					
					holder.editButton2.setVisibility(View.INVISIBLE);
					holder.titolfoto2.setVisibility(View.VISIBLE);
					BZUtils.showKeyboard(pbActivity, holder.titolfoto2);
					   
					AvenirEditTextNoBack edittext = holder.titolfoto2;
					edittext.setBackgroundResource(R.drawable.greendiscontinousborderline);
					currenttitol = edittext;
					currentAlbumtitle = null;
					edittext.setCursorVisible(true);
					pbActivity.rightButton.setVisibility(View.INVISIBLE);
				}
			});
			
			//Load Texts
			
			if (DataStore.getInstance().getMyRenrivioCurrentProduct() != null && currentAlbum.getPhotos().get(position * 2 - 4).getPhoto_text().equals("")) {
				// Whatever the branches below choose, the left field ends up visible if it was not
				// hidden here, and the final visibility check after image loading overrides all of
				// this.
				LogBZ.d("editButton_ INVISIBLE 1");
				holder.titolfoto1.setVisibility(View.INVISIBLE);
			} else {
				if (DataStore.getInstance().getMyRenrivioCurrentProduct() == null) {
					LogBZ.d("editButton_ VISIBLE 1");
					holder.titolfoto1.setVisibility(View.INVISIBLE);
				} else {
					LogBZ.d("editButton_ INVISIBLE 2");
					holder.titolfoto1.setVisibility(View.VISIBLE);
				}
				holder.titolfoto1.setText(currentAlbum.getPhotos().get(position * 2 - 4).getPhoto_text());
				holder.titolfoto1.setVisibility(View.VISIBLE);
			}
			
			// The right photo may not exist when the album has an odd count; for example, 7 photos
			// on page 5 means index 7, which throws, and the catch hides the right field and
			// progress bar.
			try {
				if (DataStore.getInstance().getMyRenrivioCurrentProduct() != null && currentAlbum.getPhotos().get(position * 2 - 3).getPhoto_text().equals("")) {
					holder.editButton2.setVisibility(View.INVISIBLE);
					holder.titolfoto2.setVisibility(View.INVISIBLE);		
				} else {
					if (DataStore.getInstance().getMyRenrivioCurrentProduct() == null) {
						holder.editButton2.setVisibility(View.VISIBLE);
					} else {
						holder.editButton2.setVisibility(View.INVISIBLE);
					}
					holder.titolfoto2.setText(currentAlbum.getPhotos().get(position * 2 - 3).getPhoto_text());
					holder.titolfoto2.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				holder.titolfoto2.setVisibility(View.INVISIBLE);
				holder.imgProgress.setVisibility(View.INVISIBLE);
			}

			
			// On Done, the text is stored and the photo saved only when the tag index is within
			// the photo list.
			holder.titolfoto1.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	    		@Override
	    		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {		
	    			
	    			if (actionId == EditorInfo.IME_ACTION_DONE) {
	    				SIZELIMIT = 20;
	    				
	    				AvenirEditTextNoBack edittext = (AvenirEditTextNoBack)v;
	    				edittext.setBackgroundColor(Color.TRANSPARENT);
	    				
	    				if(Integer.parseInt(v.getTag().toString()) < currentAlbum.getPhotos().size()) {
	    					edittext.setCursorVisible(false);
	    					currentAlbum.getPhotos().get(Integer.parseInt(v.getTag().toString())).setPhoto_text(v.getText().toString());
	    					currentAlbum.getPhotos().get(Integer.parseInt(v.getTag().toString())).save();
	    					pbActivity.rightButton.setVisibility(View.VISIBLE);
	    					
	    				}
	    			}
	
	    			return false;
	    		}
			});
	
			holder.titolfoto2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	    		@Override
	    		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	    			
	    			// For the right field the limit is set to 20 on every editor action, not only
	    			// on Done.
	    			SIZELIMIT = 20;
	    			if (actionId == EditorInfo.IME_ACTION_DONE) {
	    				AvenirEditTextNoBack edittext = (AvenirEditTextNoBack)v;
	    				edittext.setBackgroundColor(Color.TRANSPARENT);
	    				if(Integer.parseInt(v.getTag().toString()) < currentAlbum.getPhotos().size()) {
	    					currentAlbum.getPhotos().get(Integer.parseInt(v.getTag().toString())).setPhoto_text(v.getText().toString());
	    					currentAlbum.getPhotos().get(Integer.parseInt(v.getTag().toString())).save();
	    					edittext.setCursorVisible(false);
	    					pbActivity.rightButton.setVisibility(View.VISIBLE);					
	    				}
	    			}
	
	    			return false;
	    		}
			});
			
			// The left photo is read without a guard, so every photo page needs at least its left
			// photo; a failure to load the right one is ignored.
			photo = currentAlbum.getPhotos().get(position * 2 - 4);
			loadImageFromDisk(photo, view, PageSide.kLeftSidePage);
			try {
				photo = currentAlbum.getPhotos().get(position * 2 - 3);
				loadImageFromDisk(photo, view, PageSide.kRightSidePage);
			} catch (Exception e) {				
			}

			// This final check overrides the visibility set while loading texts. The title is
			// shown if it has text or the album is view-only; otherwise the edit button is shown,
			// unless the page has no photo on that side.
			if (!holder.titolfoto1.getText().toString().equals("") || DataStore.getInstance().getMyRenrivioCurrentProduct() != null) {
				holder.editButton1.setVisibility(View.INVISIBLE);
				holder.titolfoto1.setVisibility(View.VISIBLE);
				
			} else {
				holder.editButton1.setVisibility(View.VISIBLE);
				holder.titolfoto1.setVisibility(View.INVISIBLE);				
			}
			
			if (!holder.titolfoto2.getText().toString().equals("") || DataStore.getInstance().getMyRenrivioCurrentProduct() != null) {
				holder.editButton2.setVisibility(View.INVISIBLE);
				holder.titolfoto2.setVisibility(View.VISIBLE);			
				
			} else {
				// The right edit button appears only when a right photo exists; with 7 photos,
				// page 5 gives index 7, which is not less than 7, so the button stays hidden.
				holder.editButton2.setVisibility(position * 2 - 3 < currentAlbum.getPhotos().size() ? View.VISIBLE : View.INVISIBLE);
				holder.titolfoto2.setVisibility(View.INVISIBLE);			
			}
			
			
			// While editing, a touch makes this field current just as the edit button does and
			// returns false so the field still takes focus; outside editing mode the touch is
			// consumed.
			holder.titolfoto1.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (DataStore.getInstance().getMyRenrivioCurrentProduct() == null) {						
						SIZELIMIT = 20;
						onHideKeyBoard(false);
						
						AvenirEditTextNoBack edittext = (AvenirEditTextNoBack)v;
						edittext.setBackgroundResource(R.drawable.greendiscontinousborderline);
						currenttitol = edittext;
						currentAlbumtitle = null;
						edittext.setCursorVisible(true);
						pbActivity.rightButton.setVisibility(View.INVISIBLE);		
						
						return false;
					} else {
						return true;
					}					
				}
			});
			
			holder.titolfoto2.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (DataStore.getInstance().getMyRenrivioCurrentProduct() == null) {
						SIZELIMIT = 20;
						onHideKeyBoard(false);
						
						AvenirEditTextNoBack edittext = (AvenirEditTextNoBack)v;
						   
						edittext.setBackgroundResource(R.drawable.greendiscontinousborderline);
						currenttitol = edittext;
						currentAlbumtitle = null;							
						edittext.setCursorVisible(true);
						pbActivity.rightButton.setVisibility(View.INVISIBLE);						
						
						return false;
					} else {
						return true;
					}					
				}
			});		
			
		}

		return view;
	}
	
	/**
	 * Moves every portada slot forward by one photo, wrapping at getMax_photos. For example, with
	 * 6 photos and portadaIndex 3, the new index is 4: center gets photo 4, leftup 5, rightup 0,
	 * leftdown 1 and rightdown 2, stored as 1-based positions 5, 6, 1, 2 and 3. The list keeps the
	 * constructor order, with center appended last.
	 */
	public void movePortada(){
		portadaIndex++;
        if(portadaIndex > currentAlbum.getMax_photos()-1){
			portadaIndex = 0;
		}
        
        ((PhotoBookActivity)ctx).updateCount = 0;
        // Photos are read from RenrivioAPI's current product, while positions are written to
        // currentAlbum, which is then set as that product and saved.
        ArrayList<RenrivioPhoto> photosPortada = new ArrayList<RenrivioPhoto>();
        
        int photoIndex = portadaIndex;   

        for(int i=0; i<5;i++){
            if(photoIndex > currentAlbum.getMax_photos()-1){
            	photoIndex = 0;
            }
            // Slot 0 only records the center position; its photo is appended at slot 4 so that it
            // ends up last in the list.
            switch (i) {
			case 0:
				currentAlbum.setPortada_center_position(photoIndex+1);
				break;
			case 1:
				photosPortada.add(RenrivioAPI.getInstance().getCurrentProduct().getPhotos().get(photoIndex));
				currentAlbum.setPortada_leftup_position(photoIndex+1);
				break;
			case 2:
				photosPortada.add(RenrivioAPI.getInstance().getCurrentProduct().getPhotos().get(photoIndex));
				currentAlbum.setPortada_rightup_position(photoIndex+1);
				break;
			case 3:
				photosPortada.add(RenrivioAPI.getInstance().getCurrentProduct().getPhotos().get(photoIndex));
				currentAlbum.setPortada_leftdown_position(photoIndex+1);
				break;
			case 4:
				photosPortada.add(RenrivioAPI.getInstance().getCurrentProduct().getPhotos().get(photoIndex));
				photosPortada.add(RenrivioAPI.getInstance().getCurrentProduct().getPhotos().get(portadaIndex));							
				currentAlbum.setPortada_rightdown(photoIndex+1);
				break;
			default:
				break;
			}
            photoIndex ++;
        }
        // Replacing the list also resets the drawedBitmap fields of the portada and interior
        // rosetas.
        setPortadaPhotos(photosPortada);
        
        RenrivioAPI.getInstance().setCurrentProduct(currentAlbum);
        RenrivioAPI.getInstance().getCurrentProduct().save();
	}
	    
	/**
	 * The left side uses photo1 and progressBar, the right side photo2 and progressBar2. The
	 * progress bar is removed from the layout before the thumbnail is shown.
	 */
	private void loadImageFromDisk(RenrivioPhoto photo, View layout, PageSide pageSide) {
                
		ImageView photoImageView;
		ProgressBar photoProgressBar;
		
		if (pageSide == PageSide.kLeftSidePage) {
			photoImageView = (ImageView) layout.findViewById(R.id.photo1);
			photoProgressBar = (ProgressBar) layout.findViewById(R.id.progressBar);
		} else {
			photoImageView = (ImageView) layout.findViewById(R.id.photo2);
			photoProgressBar = (ProgressBar) layout.findViewById(R.id.progressBar2);			
		} 
		
		photoProgressBar.setVisibility(View.GONE);
		
		photo.displayThumbnailOnImageView(photoImageView, true, null);
	}
	
	/**
	 * Releases whichever field is active, checking the photo text field before the album title,
	 * and only if it has focus. Passing true also hides the keyboard and shows the right button
	 * again; handlers pass false when another field is about to take over.
	 */
	public void onHideKeyBoard(boolean finished) {
		if (currenttitol != null && currenttitol.hasFocus()) {
			currenttitol.setBackgroundColor(Color.TRANSPARENT);
			if(finished){
				BZUtils.hideKeyboard(ctx);
				pbActivity.rightButton.setVisibility(View.VISIBLE);
			}
			currenttitol.setCursorVisible(false);
			currenttitol = null;
		} else if (currentAlbumtitle != null && currentAlbumtitle.hasFocus()) {
			currentAlbumtitle.setBackgroundColor(Color.TRANSPARENT);
			if(finished){
				BZUtils.hideKeyboard(ctx);
				pbActivity.rightButton.setVisibility(View.VISIBLE);
			}
			currentAlbumtitle.setCursorVisible(false);
			currentAlbumtitle = null;
		}
	}

	public ArrayList<RenrivioPhoto> getPortadaPhotos() {
		return portadaPhotos;
	}

	/**
	 * The contraPortada roseta is not reset here, because getContraPortadaImage draws it without
	 * this list.
	 */
	public void setPortadaPhotos(ArrayList<RenrivioPhoto> portadaPhotos) {
		if(rosetaPortada != null)
			rosetaPortada.drawedBitmap = null;
		if(rosetaInterior != null)
			rosetaInterior.drawedBitmap = null;
		
		this.portadaPhotos = portadaPhotos;
	}
}
