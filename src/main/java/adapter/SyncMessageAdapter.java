/*
 * Shows synchronization messages, each with a title and a message text whose colour follows the
 * message type. SyncMessage is the item type. It is Parcelable, so a message can be written to a
 * Parcel and rebuilt from one. setMessages replaces the list, and getView binds each row through a
 * holder kept in the view tag.
 */
package adapter;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import br.newm.afvconsorcio.R;

import androidx.core.content.ContextCompat;

import java.util.List;

public class SyncMessageAdapter extends ArrayAdapter<SyncMessageAdapter.SyncMessage> {

    private LayoutInflater inflater;

    public SyncMessageAdapter(Context context) {

        // The layout given to the superclass is the same one getView inflates.
        super(context, R.layout.adapter_sincronizacao_mensagens);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setMessages(List<SyncMessage> messages) {

        // Replaces the whole list; unlike setItems in the other adapters, there is no null check
        // before addAll.
        clear();
        addAll(messages);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        SyncMessageHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_sincronizacao_mensagens, parent, false);

            holder = new SyncMessageHolder();
            holder.titleView = convertView.findViewById(R.id.adapter_sincronizacao_mensagens_txt_titulo);
            holder.messageView = convertView.findViewById(R.id.adapter_sincronizacao_mensagens_txt_mensagem);

            convertView.setTag(holder);

        } else {
            holder = (SyncMessageHolder) convertView.getTag();
        }

        SyncMessage item = getItem(position);
        holder.titleView.setText(item.getTitle());
        holder.messageView.setText(item.getMessage());

        // Types envio and atualizacao share green, info is blue and erro is red; anything else
        // gets the default font colour, so a recycled row never keeps an old colour. A null type
        // throws NullPointerException here.
        switch (item.getType()) {
            case "envio":
            case "atualizacao":
                holder.messageView.setTextColor(ContextCompat.getColor(getContext(),R.color.verde_circle));
                break;
            case "info":
                holder.messageView.setTextColor(ContextCompat.getColor(getContext(),R.color.azul_circle));
                break;
            case "erro":
                holder.messageView.setTextColor(ContextCompat.getColor(getContext(),R.color.vermelho_circle));
                break;
            default:

                holder.messageView.setTextColor(ContextCompat.getColor(getContext(),R.color.font_default_color));
                break;
        }

        return convertView;
    }

    public static class SyncMessage implements Parcelable {

        private String message;
        private String type;
        private String title;

        public SyncMessage() {}

        /**
         * Reads message, title and type in the same order writeToParcel writes them; changing one
         * order without the other swaps the fields.
         */
        public SyncMessage(Parcel in) {

            this.message = in.readString();
            this.title = in.readString();
            this.type = in.readString();
        }

        public String getMessage() {
            return message;
        }

        public String getType() {
            return type;
        }

        public String getTitle() {
            return title;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public int describeContents() {
            // Zero means the parcelled content holds no file descriptors.
            return 0;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void writeToParcel(Parcel dest, int flags) {

            dest.writeString(this.message);
            dest.writeString(this.title);
            dest.writeString(this.type);
        }

        /**
         * Declared with the raw Creator type; the framework finds it by the name CREATOR and calls
         * createFromParcel to rebuild each message.
         */
        public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

            public SyncMessage createFromParcel(Parcel in) {

                return new SyncMessage(in);
            }

            // Returns an array of nulls of the given size for the framework to fill.
            public SyncMessage[] newArray(int size) {

                return new SyncMessage[size];
            }
        };
    }

    private static class SyncMessageHolder {
        public TextView titleView;
        public TextView messageView;
    }
}
