/*
 * Parses the text of a SQLite CREATE TABLE statement into tokens and column definitions. The
 * constructor upper-cases the statement outside quoted texts. processTokenize then splits it into
 * word, parenthesis and comma tokens, collects the leading command tokens up to "(" or "AS", and
 * turns each comma-separated column definition inside the parentheses into a Field. Table
 * constraints are left out of the fields, and a statement that runs out of tokens before "(" or
 * the closing ")" leaves every list empty. Callers read the result through isTemporary, getFields
 * and getMappedFields.
 */
package aca.libs;

import aca.libs.stringutils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class SQLiteScriptTokenize {
    public enum SCRIPT_TYPE{
        SCRIPT_TYPE_CREATE_TABLE
    }

    /**
     * All state is filled once by the constructor; the lists are only read afterwards.
     */
    public static class CreateTableTokenize {
        private String _strTableName;
        /**
         * Holds every token of the statement in order, with each parenthesis and each comma as its
         * own token.
         */
        private final ArrayList<String> _arrScriptTokens;
        /**
         * Holds the tokens before the first "(" or "AS", such as CREATE, TEMP, TABLE and the name.
         */
        private final ArrayList<String> _arrCommandTokens;
        /**
         * Holds the tokens after the opening parenthesis up to and including the closing one,
         * commas included.
         */
        private final ArrayList<String> _arrArgsTokens;
        private ArrayList<Field> _arrFields;
        /**
         * Set when TEMP or TEMPORARY appears among the command tokens.
         */
        private boolean _bIsTemp;

        {
            _bIsTemp = false;
        }

        public class Field{
            private final String _strScript;
            private final String _strName;
            private final String _strType;
            private final StringBuilder _strConstraints;

            {
                _strConstraints = new StringBuilder();
            }

            /**
             * The script is upper-cased outside its quoted texts; first word is the name, second the
             * type, the rest joined by single spaces form the constraints. Fewer than two words leaves
             * name and type empty.
             */
            public Field(String strScript){
                // For "id integer default 'Ab'" this gives name ID, type INTEGER and constraints
                // "DEFAULT 'Ab'".
                _strScript = upperCaseOutsideQuotes(strScript);
                String [] strField = _strScript.split(" ");

                if( strField != null && strField.length > 1 ){
                    _strName=strField[0]; _strType=strField[1];
                    _strConstraints.delete(0,_strConstraints.length());
                    for(int i=2;i<strField.length;i++)
                        _strConstraints.append(_strConstraints.length() == 0 ? "" : " ").append(strField[i]);
                }else {
                    _strName = "";_strType = "";
                    _strConstraints.delete(0, _strConstraints.length());
                }
            }

            public String getName(){
                return this._strName;
            }

            public String getType(){
                return this._strType;
            }

            public String getScript(){
                return this._strScript;
            }

            public String getConstraints(){return this._strConstraints.toString();}
        }
        /**
         * The command is upper-cased before tokenizing (quoted texts such as DEFAULT values keep
         * their case), so table name and field names compare in upper case.
         */
        public CreateTableTokenize(String strSqlCommand,String strTableName){{_strTableName = "";_arrScriptTokens = new ArrayList<>();_arrCommandTokens = new ArrayList<>();_arrArgsTokens = new ArrayList<>();_arrFields = new ArrayList<>();}
            processTokenize(strTableName,upperCaseOutsideQuotes(strSqlCommand));
        }
        private static String upperCaseOutsideQuotes(String strScript) {
            // Splitting on the quote with limit -1 keeps empty trailing parts, so the join
            // restores every quote, and even indexes are the parts outside quotes. "a 'x' b"
            // splits into "a ", "x", " b" and becomes "A 'x' B".
            String[] strPartes = strScript.split("'", -1);
            for (int i = 0; i < strPartes.length; i += 2)
                strPartes[i] = strPartes[i].toUpperCase(Locale.getDefault());
            return StringUtils.join(strPartes, "'");
        }
        private void processTokenize(String strTableName,String strSqlCommand) {
            String strCommandLine = StringUtils.normalizeSpace(strSqlCommand);
            strCommandLine = StringUtils.replace(strCommandLine,"\r\n"," ");
            strCommandLine = StringUtils.replace(strCommandLine,"\n"," ");
            strCommandLine = StringUtils.replace(strCommandLine,"\t"," ");
            // A semicolon becomes a space so it is not left attached to the last token.
            strCommandLine = StringUtils.replace(strCommandLine, ";", " ");
            strCommandLine = StringUtils.replace(strCommandLine, "  ", " ");
            // Surrounds the parenthesis after the table name with spaces, so "T(" or "T (" becomes
            // "T ( ". The command is already upper case, so strTableName only matches when it is
            // given in upper case.
            strCommandLine = StringUtils.replace(strCommandLine, (strCommandLine.indexOf(strTableName.concat("(")) == -1 ? strTableName.concat(" (") : strTableName.concat("(")), strTableName.concat(" ( "));
            // A comma inside a column's own parentheses, as in "DECIMAL(10, 2)", stays in its token.
            StringBuilder sbLinha = new StringBuilder();
            // Depth is updated after the space test, so the spaces skipped are those after a comma
            // at depth 2 or more. "(A DECIMAL(10, 2), B)" becomes "(A DECIMAL(10,2), B)".
            int iNivel = 0;
            for (char c : strCommandLine.toCharArray()) {
                if (c == ' ' && iNivel > 1 && sbLinha.charAt(sbLinha.length() - 1) == ',') continue;
                iNivel += (c == '(') ? 1 : (c == ')') ? -1 : 0;
                sbLinha.append(c);
            }
            strCommandLine = sbLinha.toString();
            String[] strToken = StringUtils.split(StringUtils.normalizeSpace(StringUtils.replace(strCommandLine, "  ", " ")));
            for (String token : strToken) {
                String strScript = StringUtils.strip(StringUtils.normalizeSpace(token));
                if (!strScript.equals("")) {
                    // A trailing comma is removed from the token and re-added below as a separate "," token.
                    strScript=StringUtils.removeEnd(token, ",");
                    // A token is kept whole if it is a lone parenthesis, or a word that neither
                    // starts with "(" nor ends with "(" or ")".
                    if (strScript.equals("(") || strScript.equals(")") || !(strScript.endsWith("(") || strScript.startsWith("(") || strScript.endsWith(")")))
                        _arrScriptTokens.add(strScript);
                    else {
                        // A leading "(" is split off, and one more "(" token is added for each
                        // further "(" inside the word. The rest of the word follows them, so "(ID"
                        // gives "(" and "ID".
                        if (strScript.startsWith("(")) {
                            _arrScriptTokens.add("(");
                            for (int i = 1; i < strScript.length(); i++) {
                                if (strScript.charAt(i) == '(') {
                                    _arrScriptTokens.add("(");
                                }
                            }
                            _arrScriptTokens.add(strScript.substring(1));
                        } else {
                            // The last character, "(" or ")", is dropped, and the branches below
                            // decide how to restore it. "INTEGER)" gives "INTEGER" and ")";
                            // "DECIMAL(10,2)" keeps its own bracket and stays one token;
                            // "DECIMAL(10,2))" gives "DECIMAL(10,2)" and ")".
                            strScript = strScript.substring(0, strScript.length() - 1);
                            if (strScript.endsWith(")")) {
                                _arrScriptTokens.add(strScript);
                                _arrScriptTokens.add(")");
                            } else if (token.endsWith("(")) {
                                _arrScriptTokens.add(strScript);
                                _arrScriptTokens.add("(");
                            }else if( strScript.indexOf('(') != -1) {
                                _arrScriptTokens.add(strScript + ")");
                            }else {
                                _arrScriptTokens.add(strScript);_arrScriptTokens.add(")");
                            }
                        }
                    }
                    // So "ID INTEGER," yields the tokens ID, INTEGER and ",".
                    if( token.endsWith(",") )
                        _arrScriptTokens.add(",");
                }
            }
            int i			= 0;
            // Index of the last command token before "AS" or "("
            int iArgsStart	= 0;
            boolean bGetTableName 	= false;
            // For "CREATE TEMP TABLE T ( ID INTEGER , NAME TEXT )" this collects CREATE, TEMP,
            // TABLE and T, then stops at "(" with iArgsStart 3.
            for (i = 0;i<_arrScriptTokens.size() && !_arrScriptTokens.get(i).equals("AS")  && !_arrScriptTokens.get(i).equals("("); i++) {
                // Reaching the last token without seeing "(" or "AS" clears everything and gives
                // up.
                if( (i+1) == _arrScriptTokens.size() ) {
                    restart();return;
                }
                _arrCommandTokens.add(_arrScriptTokens.get(i));
                if(bGetTableName && (!_arrScriptTokens.get(i).equals("IF") && !_arrScriptTokens.get(i).equals("NOT") && !_arrScriptTokens.get(i).equals("EXISTS"))) {
                    _strTableName = _arrScriptTokens.get(i);
                }else if( _strTableName == null && _arrScriptTokens.get(i).equals("TABLE"))
                    bGetTableName = true; //True get table name
                if( !bGetTableName && (_arrScriptTokens.get(i).equals("TEMP") || _arrScriptTokens.get(i).equals("TEMPORARY"))) //To temp table
                    _bIsTemp = true;
                iArgsStart = i;
            }

            // Token iArgsStart+1 is the one that stopped the loop. If it is "AS" (CREATE TABLE ...
            // AS SELECT), no columns are read; otherwise reading starts just after the "(".
            if( !_arrScriptTokens.get(iArgsStart+1).equals("AS")) {
                iArgsStart += 2;
                String strLine = "";
                for(i = iArgsStart; i < _arrScriptTokens.size(); i++ ) {
                    // The first ")" ends the column list and flushes the definition being built.
                    // In the example, "ID INTEGER" is added at the comma and "NAME TEXT" here.
                    if( _arrScriptTokens.get(i).equals(")")) {
                        _arrArgsTokens.add(_arrScriptTokens.get(i));addField(strLine);break;
                    }
                    // Reaching the last token with no closing ")" clears everything.
                    if( (i+1) == _arrScriptTokens.size() ) {
                        restart();return;
                    }
                    _arrArgsTokens.add(_arrScriptTokens.get(i));
                    if( !_arrScriptTokens.get(i).equals(",")) {
                        strLine = strLine + (strLine.length() == 0 ? "" : " ") + _arrScriptTokens.get(i); continue;
                    }
                    addField(strLine);strLine = "";
                }
            }
        }
        private void addField(String strLine) {
            // A table constraint, such as "PRIMARY KEY(A,B)", is not a column.
            if (!strLine.matches("(PRIMARY|UNIQUE|CHECK|FOREIGN|CONSTRAINT)\\b.*"))
                _arrFields.add(new Field(strLine));
        }
        public boolean isTemporary(){
            return this._bIsTemp;
        }
        public ArrayList<Field> getFields(){
            return this._arrFields;
        }

        /**
         * Keys are the upper-cased field names. A repeated name keeps the later field, and
         * definitions of fewer than two words share the empty key.
         */
        public HashMap<String,Field> getMappedFields(){
            if( this._arrFields == null )
                return null;
            final HashMap<String,Field> mapperFields = new HashMap<>();
            for(int i=0;i<this._arrFields.size();i++ )
                mapperFields.put(this._arrFields.get(i).getName(),this._arrFields.get(i));
            return mapperFields;
        }
        /**
         * Leaves all token lists and the field list empty, so a statement that cannot be parsed
         * yields no fields instead of partial ones.
         */
        private void restart(){
            this._arrScriptTokens.clear();this._arrCommandTokens.clear();this._arrArgsTokens.clear();this._arrFields = new ArrayList<>();
        }
    }
}
