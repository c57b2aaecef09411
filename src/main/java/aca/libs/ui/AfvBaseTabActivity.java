package aca.libs.ui;

public interface AfvBaseTabActivity
{
   /**
    * Agregar los diferentes tabs al control de página
    */
   public void addTabs();
}
