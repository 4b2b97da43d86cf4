/*
 * Maps an integer error code to a fixed Spanish message through one switch in a stateless class.
 * Each branch passes a literal through Android's Html.fromHtml and turns the resulting Spanned
 * back into a String, so any HTML entities or tags in a literal would be interpreted before the
 * caller sees the text. Codes without a case fall through to an empty string, which callers have
 * to treat as "no message for this code". Placeholder tokens such as @{temp$} are not filled in
 * here and come back exactly as written.
 */
package com.norvivel.android.cooperativa.Utility;

import android.text.Html;

/**
 * The class has no fields, so a new instance and a shared one give identical results and no call
 * order matters. Because the lookup is an instance method, callers still need an object even
 * though nothing is kept between calls.
 */
public class ErrorCodes {

    /**
     * Returns the message for error, or an empty string when no case matches. No path returns a
     * null reference, because String.valueOf never yields null. For example, codes(33) returns the
     * text about the amount exceeding the available balance, while codes(78) and codes(-1) both
     * return "" because neither value has a case.
     */
    public String codes(int error)
    {
        // A switch on an int matches by value, so the order of the cases has no effect on which
        // message is picked. Here 999 is listed first and 418 last. Adding a second case with a
        // label already used here would be a compile error, so each code can map to only one
        // message.
        switch(error)
        {
            // 999 is an ordinary case, not a catch-all. Unlisted values still reach the
            // empty-string return at the end of the method.
            case 999:
                // Html.fromHtml parses the literal into a Spanned, and String.valueOf then calls
                // its toString. That keeps the text but drops any styling spans, so markup added
                // to one of these literals would be stripped rather than shown as tags.
                return String.valueOf(Html.fromHtml("Error no codificado"));
            // There is no case for 0 or 1, so calls with those values get the empty string.
            case 2:
                return String.valueOf(Html.fromHtml("Situación imprevista"));
            case 3:
                return String.valueOf(Html.fromHtml("Transacción no implementada."));
            case 4:
                return String.valueOf(Html.fromHtml("Sistema en mantenimiento, favor de intentar más tarde."));
            case 5:
                return String.valueOf(Html.fromHtml("Sistema protegido, favor de intentar más tarde."));
            case 6:
                return String.valueOf(Html.fromHtml("Cierre de cajero abortado. Cajero en estatus 1."));
            case 7:
                return String.valueOf(Html.fromHtml("Estatus del cierre del cajero no identificado."));
            case 8:
                return String.valueOf(Html.fromHtml("Error al abrir el archivo."));
            case 9:
                return String.valueOf(Html.fromHtml("Socio no identificado."));
            case 10:
                return String.valueOf(Html.fromHtml("Acceso denegado, consulte a la cooperativa."));
            case 11:
                return String.valueOf(Html.fromHtml("Socio no aceptado por Código Mensaje."));
            case 12:
                return String.valueOf(Html.fromHtml("No tiene uno de los Códigos de Mensajes requeridos."));
            case 13:
                return String.valueOf(Html.fromHtml("Socio inactivo."));
            case 14:
                return String.valueOf(Html.fromHtml("Data inválida."));
            case 15:
                return String.valueOf(Html.fromHtml("Socio no registrado."));
            case 16:
                return String.valueOf(Html.fromHtml("Excedió número de intentos."));
            case 17:
                return String.valueOf(Html.fromHtml("Socio no tiene una identificación de Usuario."));
            case 18:
                return String.valueOf(Html.fromHtml("Socio registrado en MBF036."));
            case 19:
                return String.valueOf(Html.fromHtml("Registro de socio ocupado."));
            case 20:
                return String.valueOf(Html.fromHtml("No puede transferir por estar en MBF036."));
            case 21:
                return String.valueOf(Html.fromHtml("Servicio protegido. No permite transferencias."));
            case 22:
                return String.valueOf(Html.fromHtml("Email inválido."));
            case 23:
                return String.valueOf(Html.fromHtml("Cuenta inválida."));
            case 24:
                return String.valueOf(Html.fromHtml("Módulo no instalado."));
            case 25:
                return String.valueOf(Html.fromHtml("Socio no tiene cuentas corrientes."));
            case 26:
                return String.valueOf(Html.fromHtml("Debe ingresar la cantidad del cheque."));
            case 27:
                return String.valueOf(Html.fromHtml("Rango de cheques es inválido."));
            case 28:
                return String.valueOf(Html.fromHtml("Cheque ya registrado en StopFl."));
            case 29:
                return String.valueOf(Html.fromHtml("Cheque ya procesado en TRHSDT."));
            case 30:
                return String.valueOf(Html.fromHtml("No tiene fondos para cubrir el stop payment."));
            case 31:
                return String.valueOf(Html.fromHtml("STOPFL excedió los 99 registros."));
            case 32:
                return String.valueOf(Html.fromHtml("El socio no puede transferir por código mensaje."));
            case 33:
                return String.valueOf(Html.fromHtml("Cantidad a transferir es mayor al balance disponible."));
            case 34:
                return String.valueOf(Html.fromHtml("La cuenta no puede realizar/enviar transferencias."));
            case 35:
                return String.valueOf(Html.fromHtml("La cuenta no puede realizar transferencias."));
            case 36:
                return String.valueOf(Html.fromHtml("La cuenta no acepta recibir transferencias."));
            case 37:
                return String.valueOf(Html.fromHtml("Cantidad inválida."));
            // The limits quoted here, 1 and 9999.99, exist only in the text. Nothing in this
            // method checks an amount against them, so changing a limit means editing the literal
            // by hand.
            case 38:
                return String.valueOf(Html.fromHtml("Cantidad es menor que el mínimo transferible 1."));
            case 39:
                return String.valueOf(Html.fromHtml("Cantidad es mayor que el máximo transferible 9999.99."));
            case 40:
                return String.valueOf(Html.fromHtml("Excede el máximo autorizado por día"));
            case 41:
                return String.valueOf(Html.fromHtml("La Cuenta está en uso."));
            case 42:
                return String.valueOf(Html.fromHtml("Fecha de transferencia inválida."));
            case 43:
                return String.valueOf(Html.fromHtml("La fecha es inferior a la fecha en proceso."));
            case 44:
                return String.valueOf(Html.fromHtml("Socio no tiene cuentas para poder hacer pago de servicio."));
            case 45:
                return String.valueOf(Html.fromHtml("Comercio es inválido."));
            case 46:
                return String.valueOf(Html.fromHtml("Secuencia de pago es inválida."));
            case 47:
                return String.valueOf(Html.fromHtml("La secuencia ya está registrada."));
            case 48:
                return String.valueOf(Html.fromHtml("La cantidad a pagar es inválida."));
            case 49:
                return String.valueOf(Html.fromHtml("Cantidad indicada menor al mínimo requerido."));
            case 50:
                return String.valueOf(Html.fromHtml("Cantidad  mayor al máximo requerido."));
            case 51:
                return String.valueOf(Html.fromHtml("El pago sólo puede ser fijo (1) o variable (3)."));
            case 52:
                return String.valueOf(Html.fromHtml("Fecha de pago es inválida."));
            case 53:
                return String.valueOf(Html.fromHtml("La fecha no puede ser menor a la fecha hoy."));
            case 54:
                return String.valueOf(Html.fromHtml("La fecha es mayor al límite permitido."));
            case 55:
                return String.valueOf(Html.fromHtml("No puede recibir pagos para hoy."));
            case 56:
                return String.valueOf(Html.fromHtml("El pago sólo puede ser 0:Inactivo 1:Fijo o 2:Variable."));
            case 57:
                return String.valueOf(Html.fromHtml("La factura es inválida para el comercio."));
            case 58:
                return String.valueOf(Html.fromHtml("La factura ya está registrada para ese comercio."));
            case 59:
                return String.valueOf(Html.fromHtml("El archivo de pagos no puede contener más de 1000 registros por socio."));
            case 60:
                return String.valueOf(Html.fromHtml("Pago está por ser enviado a la compañía."));
            case 61:
                return String.valueOf(Html.fromHtml("La cuenta de retiro es inválida."));
            case 62:
                return String.valueOf(Html.fromHtml("La cuenta de retiro no está autorizada para PagoCoop."));
            case 63:
                return String.valueOf(Html.fromHtml("Socio no puede transferir por Código Mensaje."));
            case 64:
                return String.valueOf(Html.fromHtml("Record del pago ocupado."));
            case 65:
                return String.valueOf(Html.fromHtml("No hubo selección de tarjeta a anular."));
            case 66:
                return String.valueOf(Html.fromHtml("No se pudo leer la tarjeta de crédito."));
            case 67:
                return String.valueOf(Html.fromHtml("No tiene un Código de Mensaje requerido para tarjeta de crédito."));
            case 68:
                return String.valueOf(Html.fromHtml("No autorizado a pago tarjeta de crédito por Código de Mensaje."));
            case 69:
                return String.valueOf(Html.fromHtml("No autorizado a pago tarjeta de crédito por condicion definida por la Cooperativa."));
            case 70:
                return String.valueOf(Html.fromHtml("El tipo de cuenta no autorizada para pago de tarjeta."));
            case 71:
                return String.valueOf(Html.fromHtml("El pago es menor al mínimo de la cooperativa."));
            case 72:
                return String.valueOf(Html.fromHtml("El pago es mayor al máximo de la cooperativa."));
            case 73:
                return String.valueOf(Html.fromHtml("El pago es menor al mínimo indicado en el estado."));
            case 74:
                return String.valueOf(Html.fromHtml("El pago es mayor al límite de crédito."));
            case 75:
                return String.valueOf(Html.fromHtml("Alcanzo el máximo de registros (8) en PATEMP."));
            case 76:
                return String.valueOf(Html.fromHtml("Denegado el acceso por socio fallecido."));
            case 77:
                return String.valueOf(Html.fromHtml("Denegado el acceso por cuenta cerrada."));
            // Codes 78 and 79 have no case and return the empty string, the same as any unknown
            // code.
            case 80:
                return String.valueOf(Html.fromHtml("Para cambiar el password, debe indicar el original."));
            case 81:
                return String.valueOf(Html.fromHtml("Socio ya registrado."));
            case 82:
                return String.valueOf(Html.fromHtml("No autorizado a pago de préstamos por código de mensaje."));
            case 83:
                return String.valueOf(Html.fromHtml("No puede hacer pago de préstamo record LMF ocupado."));
            case 84:
                return String.valueOf(Html.fromHtml("No puede hacer pago de préstamo en este momento."));
            case 85:
                return String.valueOf(Html.fromHtml("No puede hacer pago de préstamo por condición establecida por la cooperativa."));
            case 86:
                return String.valueOf(Html.fromHtml("Préstamo ya está pagado."));
            case 87:
                return String.valueOf(Html.fromHtml("Préstamo no puede pagarlo por que excede días moroso."));
            case 88:
                return String.valueOf(Html.fromHtml("Es el último pago del préstamo, favor comunicarse con la cooperativa."));
            case 89:
                return String.valueOf(Html.fromHtml("No puede hacer el pago del préstamo por no tener un código de mensaje requerido."));
            case 90:
                return String.valueOf(Html.fromHtml("No puede hacer el pago por que el registro está ocupado."));
            case 91:
                return String.valueOf(Html.fromHtml("No puede hacer el pago por que balance de la cuenta es menor al total del pago."));
            case 92:
                return String.valueOf(Html.fromHtml("No puede hacerse el pago del préstamo por que la cantidad a pagar es menor que los intereses calculados."));
            case 93:
                return String.valueOf(Html.fromHtml("No puede hacerse el pago del préstamo por no tener un tipo de cuenta autorizado."));
            case 94:
                return String.valueOf(Html.fromHtml("No puede hacerse el pago del préstamo por no tener una cuenta con suficiente balance."));
            case 95:
                return String.valueOf(Html.fromHtml("Debe volver a calcular el pago por que el cajero ya cerró la caja por hoy."));
            case 96:
                return String.valueOf(Html.fromHtml("Debe volver a calcular el pago por que el registro de LMF fue modificado."));
            case 97:
                return String.valueOf(Html.fromHtml("Cantidad a pagar es mayor que el balance disponible de la cuenta."));
            case 98:
                return String.valueOf(Html.fromHtml("Socio registrado, pero el email no fue actualizado."));
            case 99:
                return String.valueOf(Html.fromHtml("Empleado no autorizado para cierre de cajero de HB."));
            case 100:
                return String.valueOf(Html.fromHtml("No hay empleados definidos para cierre de HB."));
            case 101:
                return String.valueOf(Html.fromHtml("Empleado no existe en NCUS."));
            case 102:
                return String.valueOf(Html.fromHtml("Excede la fecha de vencimiento del empleado en NCUS."));
            case 103:
                return String.valueOf(Html.fromHtml("Inválido el password del empleado."));
            case 104:
                return String.valueOf(Html.fromHtml("Debe forzar el cierre del cajero de HB."));
            case 105:
                return String.valueOf(Html.fromHtml("Cierre del cajero de HB ya realizado."));
            case 106:
                return String.valueOf(Html.fromHtml("Longitud del PIN inválido."));
            // The @{temp$} token is returned literally. The method receives only the code and has
            // no value to put in its place, so any substitution has to be done by the caller on
            // the returned string, for example by replacing the token text.
            case 107:
                return String.valueOf(Html.fromHtml("Estado de cuenta incompleto por: @{temp$}"));
            case 108:
                return String.valueOf(Html.fromHtml("La cuota del pago es cero o negativa."));
            // There is no case for 109, so it falls through to the empty string. The single quotes
            // around the placeholder are ordinary characters for fromHtml and stay in the result.
            case 110:
                return String.valueOf(Html.fromHtml("El servicio '@{temp$}' no es válido."));
            case 111:
                return String.valueOf(Html.fromHtml("Formato de identificación de usuario inválido."));
            case 112:
                return String.valueOf(Html.fromHtml("El nombre de Ususario que escogió ya existe, por favor elija uno diferente."));
            case 113:
                return String.valueOf(Html.fromHtml("Transferencia entre cuentas ya había sido registrada."));
            case 114:
                return String.valueOf(Html.fromHtml("Excedió el máximo de transferencias registradas."));
            case 115:
                return String.valueOf(Html.fromHtml("Fecha no puede ser anterior a fecha contable."));
            case 116:
                return String.valueOf(Html.fromHtml("Transferencia no existe."));
            case 117:
                return String.valueOf(Html.fromHtml("Frecuencia de transferencia inválida."));
            case 118:
                return String.valueOf(Html.fromHtml("Cantidad no puede exceder el máximo diario permitido."));
            // Codes 119 through 127 end with a short quoted tag such as 'ACCT' or 'NFS'. The tag
            // is part of the displayed text and is never parsed or compared by this method.
            case 119:
                return String.valueOf(Html.fromHtml("Cuenta no existe 'ACCT'"));
            case 120:
                return String.valueOf(Html.fromHtml("No tiene fondos suficientes 'NFS'"));
            case 121:
                return String.valueOf(Html.fromHtml("Máximo número de intentos excedidos 'PIN'"));
            case 122:
                return String.valueOf(Html.fromHtml("Tarjeta inválida 'CARD'"));
            case 123:
                return String.valueOf(Html.fromHtml("Tarjeta retenida 'HOT'"));
            case 124:
                return String.valueOf(Html.fromHtml("Uso de tarjeta suspendido 'WARM'"));
            case 125:
                return String.valueOf(Html.fromHtml("Reintentar número secreto 'RPIN'"));
            case 126:
                return String.valueOf(Html.fromHtml("Tarjeta expirada 'EXP'"));
            case 127:
                return String.valueOf(Html.fromHtml("Límite autorizado excedido 'LIMI'"));
            // The dollar sign is plain text for fromHtml, so this message comes back with it
            // intact.
            case 128:
                return String.valueOf(Html.fromHtml("Cantidad no divisible por $10"));
            // Like @{temp$}, the tokens @{xml_out.anum$} here and @{vgen.Msg_Err$} in case 131 are
            // returned unexpanded. A caller that shows the text as-is would display the raw token.
            case 129:
                return String.valueOf(Html.fromHtml("La tarjeta @{xml_out.anum$} no existe"));
            case 130:
                return String.valueOf(Html.fromHtml("Número de cheque @{temp$} excede longitud válida."));
            case 131:
                return String.valueOf(Html.fromHtml("Tag 'CTATAM': '@{vgen.Msg_Err$}'"));
            case 132:
                return String.valueOf(Html.fromHtml("Excede la cantidad autorizada."));
            case 133:
                return String.valueOf(Html.fromHtml("El pago no puede ser menor a la cuota establecida."));
            case 134:
                return String.valueOf(Html.fromHtml("El pago excede el balance."));
            // Apart from 999, 418 is the only code above 134 with a case. Codes 135 to 417 and 419
            // to 998 return the empty string.
            case 418:
                return String.valueOf(Html.fromHtml("Respuesta Incorrecta"));
        }
        // This line is reached by every code without a case, including 0, negative numbers and the
        // gaps noted above. Because an empty string is returned rather than null, a caller can
        // display or concatenate the result without a null check. A caller should still test
        // isEmpty() to tell an unknown code apart from a real message.
        return "";
    }
}
