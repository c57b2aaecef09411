/*
 * Applies a shared, optional configuration to an EditText: the static listener decides whether
 * input is forced to capitals and whether text shows openly or as a password, and supplies input
 * filters. With no listener set the field is left unchanged, and when neither flag is set its
 * input type is kept.
 */
package aca.libs;

import aca.libs.listeners.AfvConfigEditTextListener;

import android.text.InputType;
import android.widget.EditText;

/**
 * 
 * <ul>
 * <li> Classe de transformação de texto<br>
 * </ul>
 * 
 */
public class AfvTransformationEditText
{
	/* Opcional - Para conversões entre CAIXA ALTA/BAIXA
	 */
	public static AfvConfigEditTextListener _configEditTextListener = null;
	
	public static void transformer(final EditText editText)
	{
		if (_configEditTextListener == null) return;
		
		//Conversão Maiúscula e Minúscula
		if (_configEditTextListener.isUpperCase() && _configEditTextListener.isVisiblePassword())
			editText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_CLASS_TEXT);			
		else if (_configEditTextListener.isVisiblePassword())
			editText.setInputType(InputType.TYPE_CLASS_TEXT); 
		else if (_configEditTextListener.isUpperCase())
			editText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
		
		// setFilters replaces any filters the field already had rather than adding to them.
		if (_configEditTextListener.getInputFilter() != null)
			editText.setFilters(_configEditTextListener.getInputFilter());
	}	
}
