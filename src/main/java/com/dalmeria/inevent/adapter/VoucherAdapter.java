/*
 * Renders a list of travel voucher items (flights, hotels, shuttles, tickets and notes), each with
 * its own card layout. Each item is a Data subclass tagged with a TYPE. getItemViewType turns the
 * tag into an integer code, onCreateViewHolder maps that code back to a layout and inflates it,
 * and onBindViewHolder casts the item to its subclass and hands it to the matching mount method.
 * One ViewHolder class serves all five layouts, so it holds null for every view its layout lacks.
 * Timestamps are seconds since the epoch and are printed in UTC.
 */
package com.dalmeria.inevent.adapter;

import android.graphics.Bitmap;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.helper.LabelBuilder;
import com.dalmeria.view.NewTextView;
import com.google.zxing.WriterException;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;

public class VoucherAdapter extends BaseRecyclerAdapter<VoucherAdapter.Data, VoucherAdapter.ViewHolder> {

    /**
     * Joda-Time pattern for the day/month/year part of every printed date. It is used for flight
     * departure, hotel check-in and check-out, and the shuttle date.
     */
    public static final String DD_MM_YYYY = "dd/MM/yyyy";
    /**
     * 24-hour clock pattern, so 3600 seconds after the epoch prints as "01:00" and never as "1:00
     * AM".
     */
    public static final String HH_MM = "HH:mm";

    /**
     * Used only by ticket items, where it is passed on to EventsAdapter.eventBinder along with the
     * event views.
     */
    private GlobalContents globalContents;

    public VoucherAdapter(GlobalContents globalContents) {
        super();
        this.globalContents = globalContents;
    }

    @Override
    public VoucherAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // viewType is the code returned by getItemViewType, so the layout chosen here always
        // matches the item's TYPE. getLayoutResByCode returns 0 for a code that no TYPE owns.
        View view = LayoutInflater.from(parent.getContext()).inflate(TYPE.getLayoutResByCode(viewType), parent, false);

        return new VoucherAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // The cast in each case below relies on the item's type field agreeing with its class. A
        // HOTEL tag on anything other than a HotelData throws ClassCastException.
        final Data data = dataList.get(position);

        // The type field must be set before binding, because switching on a null enum throws
        // NullPointerException.
        switch (data.type) {
            case FLIGHT:
                mountFlightView((FlightData) data, holder);
                break;
            case HOTEL:
                mountHotelView((HotelData) data, holder);
                break;
            case SHUTTLE:
                mountShuttleView((ShuttleData) data, holder);
                break;
            case TICKET:
                mountTicketView((TicketData) data, holder);
                break;
            case NOTES:
                mountNoteView((NoteData) data, holder);
        }
    }

    /**
     * Fills the flight card. The time and date views are written only when the matching timestamp
     * is non-null, and the arrival side shows a time but no date.
     */
    private void mountFlightView(FlightData flightData, ViewHolder holder) {

        //Departure info
        holder.flightDepartureAirportCode.setText(flightData.airportBegin);
        //extract begin date hh:mm
        if (flightData.dateBegin != null) {
            // The timestamp is in seconds, so it is multiplied by 1000 to get the milliseconds
            // DateTime expects. It is fixed to UTC rather than the device zone, so 3600 always
            // prints "01:00".
            DateTime dateBegin = new DateTime(flightData.dateBegin * 1000, DateTimeZone.UTC);
            holder.flightDepartureTime.setText(DateTimeFormat.forPattern(HH_MM).print(dateBegin));
            //extract begin date dd/mm/yyyy
            holder.flightDepartureDate.setText(DateTimeFormat.forPattern(DD_MM_YYYY).print(dateBegin));
        }

        //Arrival info
        holder.flightArrivalAirportCode.setText(flightData.airportEnd);
        //extract end date hh:mm
        if (flightData.dateEnd != null) {
            // Same seconds-to-milliseconds conversion as departure. Only HH:mm is printed because
            // there is no arrival date view.
            DateTime dateEnd = new DateTime(flightData.dateEnd * 1000, DateTimeZone.UTC);
            holder.flightArrivalTime.setText(DateTimeFormat.forPattern(HH_MM).print(dateEnd));
        }

        // City names fall back to an empty string when null, unlike the other flight fields, which
        // are passed to setText as they are.
        holder.flightDepartureCityName.setText((flightData.airportCityBegin == null) ? "" : flightData.airportCityBegin);
        holder.flightArrivalCityName.setText((flightData.airportCityEnd == null) ? "" : flightData.airportCityEnd);

        holder.flightNumber.setText(flightData.number);
        holder.flightGateDate.setText(flightData.gate);
        holder.flightSeat.setText(flightData.seat);
        holder.flightConfirmationCode.setText(flightData.confirmation);
        holder.flightAirline.setText(flightData.airline);
        holder.flightETicket.setText(flightData.eTicket);
    }

    /**
     * Fills the hotel card. Each optional piece of text is shown only when present, and the
     * check-in and check-out rows always end up visible.
     */
    private void mountHotelView(HotelData hotelData, ViewHolder holder) {

        //Header info
        if (hotelData.name != null) {
            // Only null hides the name; an empty name still shows an empty view. Address and
            // description below also hide on an empty string.
            holder.hotelName.setVisibility(View.VISIBLE);
            holder.hotelName.setText(hotelData.name);
        } else {
            holder.hotelName.setVisibility(View.GONE);
        }

        if (hotelData.address != null && !hotelData.address.equals("")) {
            // The outer layout is what gets hidden in the else branch, so showing an address means
            // turning on both the layout and the text view inside it.
            holder.hotelAddressLayout.setVisibility(View.VISIBLE);
            holder.hotelAddress.setVisibility(View.VISIBLE);
            holder.hotelAddress.setText(hotelData.address);
        } else {
            holder.hotelAddressLayout.setVisibility(View.GONE);
        }

        if (hotelData.description != null && !hotelData.description.equals("")) {
            holder.hotelDescription.setVisibility(View.VISIBLE);
            holder.hotelDescription.setText(hotelData.description);
        } else {

            holder.hotelDescription.setVisibility(View.GONE);
        }

        //check-in
        if (hotelData.checkIn != null) {


            // The null check is there because findViewById yields null when the inflated layout
            // has no view with this id.
            if (holder.hotelCheckinLayout != null)
                holder.hotelCheckinLayout.setVisibility(View.VISIBLE);

            // A timestamp of 0 is treated like a missing one: the time shows "-" and the date is
            // blanked.
            if (hotelData.checkIn == 0L) {
                holder.hotelCheckInTime.setText("-");
                holder.hotelCheckInDate.setText("");
            } else {

                //extract begin date hh:mm
                DateTime dateBegin = new DateTime(hotelData.checkIn * 1000, DateTimeZone.UTC);
                holder.hotelCheckInTime.setText(DateTimeFormat.forPattern(HH_MM).print(dateBegin));
                //extract begin date dd/mm/yyyy
                holder.hotelCheckInDate.setText(DateTimeFormat.forPattern(DD_MM_YYYY).print(dateBegin));
            }

        } else {
            // A null check-in gets the same "-" and blank date as a zero one.
            holder.hotelCheckInTime.setText("-");
            holder.hotelCheckInDate.setText("");


        }

        // The check-in row is made visible here whatever checkIn held, so every hotel card shows
        // it.
        if (holder.hotelCheckinLayout != null)
            holder.hotelCheckinLayout.setVisibility(View.VISIBLE);

        //check-out
        if (hotelData.checkOut != null) {

            if (holder.hotelCheckoutLayout != null)
                holder.hotelCheckoutLayout.setVisibility(View.VISIBLE);

            // Same zero handling as check-in: 0 shows "-" with an empty date.
            if (hotelData.checkOut == 0L) {
                holder.hotelCheckOutTime.setText("-");
                holder.hotelCheckOutDate.setText("");
            } else {

                //extract end date hh:mm
                DateTime dateEnd = new DateTime(hotelData.checkOut * 1000, DateTimeZone.UTC);
                holder.hotelCheckOutTime.setText(DateTimeFormat.forPattern(HH_MM).print(dateEnd));
                //extract end date dd/mm/yyyy
                holder.hotelCheckOutDate.setText(DateTimeFormat.forPattern(DD_MM_YYYY).print(dateEnd));
            }
        } else {
            // A null check-out is displayed like a zero one.
            holder.hotelCheckOutTime.setText("-");
            holder.hotelCheckOutDate.setText("");

        }

        // As with check-in, the check-out row is shown in every case once the layout has the view.
        if (holder.hotelCheckoutLayout != null)
            holder.hotelCheckoutLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Fills the shuttle card. The route endpoints and driver details are copied straight across,
     * and the start time is printed only when dateBegin is non-null.
     */
    private void mountShuttleView(ShuttleData shuttleData, ViewHolder holder) {

        //extract date dd/mm/yyyy hh:mm
        if (shuttleData.dateBegin != null) {
            // Seconds are converted to milliseconds before building the UTC DateTime.
            long dateBeginLong = shuttleData.dateBegin * 1000;
            DateTime dateBeginDT = new DateTime(dateBeginLong, DateTimeZone.UTC);
            // Date and time share one view, joined by a single space, giving text shaped like
            // "dd/MM/yyyy HH:mm".
            holder.shuttleTime.setText(DateTimeFormat.forPattern(DD_MM_YYYY).print(dateBeginDT) + " " + DateTimeFormat.forPattern(HH_MM).print(dateBeginDT));
        }

        //Info
        holder.shuttleStart.setText(shuttleData.departure);
        holder.shuttleEnd.setText(shuttleData.arrival);

        //driver info
        holder.shuttleDriver.setText(shuttleData.driverName);
        holder.shuttleCar.setText(shuttleData.carModel);
        holder.shuttleCarPlate.setText(shuttleData.licensePlate);
    }

    /**
     * Fills the ticket card. It builds a QR code image from qrCode, sets the text rows, decides
     * which rows are visible, and then lets EventsAdapter.eventBinder fill the event section.
     */
    private void mountTicketView(TicketData ticketData, ViewHolder holder) {

        try {
            // Everything after this call sits inside the try, so if building the QR code throws
            // WriterException, none of the ticket text or event views are bound for this item.
            Bitmap qrCodeBitmap = LabelBuilder.buildStandaloneQrCode(ticketData.qrCode, 600);
            holder.qrCodeImg.setImageBitmap(qrCodeBitmap);
            holder.ticketName.setText(ticketData.ticketName);
            holder.ticketEntrance.setText(ticketData.ticketEntrance);
            holder.ticketPersonName.setText(ticketData.personName);


            //ticket
            if (ticketData.ticketName != null && ticketData.ticketName.trim().isEmpty()) {
                holder.layoutTicket.setVisibility(View.GONE);
            } else {
                holder.layoutTicket.setVisibility(View.VISIBLE);
            }

            //entrance
            if (ticketData.ticketEntrance != null && !ticketData.ticketEntrance.trim().isEmpty()) {
                holder.layoutEntrance.setVisibility(View.VISIBLE);
            } else {
                holder.layoutEntrance.setVisibility(View.GONE);
            }

            //name
            if (ticketData.personName != null && ticketData.personName.trim().isEmpty()) {
                holder.layoutPersonName.setVisibility(View.GONE);
            } else {
                holder.layoutPersonName.setVisibility(View.VISIBLE);
            }


            //Binding dos dados de meio do Ticket
            EventsAdapter.eventBinder(
                    ticketData.event,
                    holder.imageLocation,
                    holder.textEventPlace,
                    holder.textEventName,
                    holder.textEventDuration,
                    holder.imageEventCover,
                    globalContents
            );

        } catch (WriterException e) {
            // The failure is only printed. The holder keeps whatever the QR image and text views
            // already held.
            e.printStackTrace();
        }
    }

    /**
     * A note card has a single text view, filled directly from the note string.
     */
    private void mountNoteView(NoteData noteData, ViewHolder holder) {
        holder.note.setText(noteData.note);
    }

    /**
     * Returns the TYPE code, 1 to 5. RecyclerView keeps recycled holders per view type, so a
     * holder is only rebound with an item whose layout matches the one it was created for.
     */
    @Override
    public int getItemViewType(int position) {
        return dataList.get(position).type.getCode();
    }

    /**
     * Caches every view that any of the five layouts might contain. Each mount method reads only
     * the fields for its own TYPE.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        //ticket
        private LinearLayout ticketContainer;
        private ImageView qrCodeImg;
        private TextView ticketName;
        private TextView ticketEntrance;

        //event
        private TextView textEventDuration;
        private TextView textEventPlace;
        private TextView textEventName;
        private TextView imageLocation;
        private ImageView imageEventCover;

        //name
        private View layoutEntrance;
        private View layoutTicket;
        private View layoutPersonName;
        private TextView ticketPersonName;

        //flight
        private LinearLayout flightContainer;
        private CardView flightInfosCard;
        private TextView flightDepartureCityName;
        private TextView flightDepartureAirportCode;
        private NewTextView iconPlane;
        private TextView flightArrivalCityName;
        private TextView flightArrivalAirportCode;
        private TextView flightDepartureTime;
        private TextView flightArrivalTime;
        private CardView flightDateCard;
        private TextView flightDepartureDate;
        private CardView flightNumberCard;
        private TextView flightNumber;
        private CardView flightGateCard;
        private TextView flightGateDate;
        private CardView flightSeatCard;
        private TextView flightSeat;
        private TextView flightConfirmationCode;
        private TextView flightAirline;
        private TextView flightETicket;

        //hotel
        private LinearLayout hotelContainer;
        private CardView hotelInfosCard;
        private TextView hotelName;
        private TextView hotelDescription;
        private TextView hotelAddress;
        private View hotelAddressLayout;
        private TextView hotelCheckInTime;
        private TextView hotelCheckInDate;
        private TextView hotelCheckOutTime;
        private TextView hotelCheckOutDate;
        private LinearLayout hotelCheckinLayout;
        private LinearLayout hotelCheckoutLayout;

        //shuttle
        private LinearLayout shuttleContainer;
        private CardView shuttleInfosCard;
        private TextView shuttleTime;
        private TextView shuttleStart;
        private TextView shuttleEnd;
        private TextView shuttleDriver;
        private TextView shuttleCar;
        private TextView shuttleCarPlate;

        //note
        private LinearLayout notesContainer;
        private CardView notesCard;
        private TextView note;

        /**
         * Looks up all ids against whichever layout was inflated. Any id that layout lacks leaves
         * its field null, which is why only the fields of the bound type may be used.
         */
        public ViewHolder(View v) {

            // The base constructor runs first and stores the view as itemView before any lookups.
            super(v);

            //ticket
            ticketContainer = (LinearLayout) v.findViewById(R.id.ticketContainer);
            qrCodeImg = (ImageView) v.findViewById(R.id.qrCode);
            ticketName = (TextView) v.findViewById(R.id.ticketName);
            ticketEntrance = (TextView) v.findViewById(R.id.ticketEntrance);

            //event
            textEventDuration = (TextView) v.findViewById(R.id.textEventDuration);
            textEventPlace = (TextView) v.findViewById(R.id.textEventPlace);
            textEventName = (TextView) v.findViewById(R.id.textEventName);
            imageLocation = (TextView) v.findViewById(R.id.imageLocation);
            imageEventCover = (ImageView) v.findViewById(R.id.imageEventCover);

            //name
            layoutEntrance = v.findViewById(R.id.layoutEntrance);
            layoutTicket = v.findViewById(R.id.layoutTicket);
            layoutPersonName = v.findViewById(R.id.layoutPersonName);
            ticketPersonName = (TextView) v.findViewById(R.id.ticketPersonName);

            //flight
            flightContainer = (LinearLayout) v.findViewById(R.id.flightContainer);
            flightInfosCard = (CardView) v.findViewById(R.id.flightInfosCard);
            flightDepartureCityName = (TextView) v.findViewById(R.id.flightDepartureCityName);
            flightDepartureAirportCode = (TextView) v.findViewById(R.id.flightDepartureAirportCode);
            iconPlane = (NewTextView) v.findViewById(R.id.iconPlane);
            flightArrivalCityName = (TextView) v.findViewById(R.id.flightArrivalCityName);
            flightArrivalAirportCode = (TextView) v.findViewById(R.id.flightArrivalAirportCode);
            flightDepartureTime = (TextView) v.findViewById(R.id.flightDepartureTime);
            flightArrivalTime = (TextView) v.findViewById(R.id.flightArrivalTime);
            flightDateCard = (CardView) v.findViewById(R.id.flightDateCard);
            flightDepartureDate = (TextView) v.findViewById(R.id.flightDepartureDate);
            flightNumberCard = (CardView) v.findViewById(R.id.flightNumberCard);
            flightNumber = (TextView) v.findViewById(R.id.flightNumber);
            flightGateCard = (CardView) v.findViewById(R.id.flightGateCard);
            flightGateDate = (TextView) v.findViewById(R.id.flightGateDate);
            flightSeatCard = (CardView) v.findViewById(R.id.flightSeatCard);
            flightSeat = (TextView) v.findViewById(R.id.flightSeat);
            flightConfirmationCode = (TextView) v.findViewById(R.id.flightConfirmationCode);
            flightAirline = (TextView) v.findViewById(R.id.flightAirline);
            flightETicket = (TextView) v.findViewById(R.id.flightETicket);

            //hotel
            hotelContainer = (LinearLayout) v.findViewById(R.id.hotelContainer);
            hotelInfosCard = (CardView) v.findViewById(R.id.hotelInfosCard);
            hotelName = (TextView) v.findViewById(R.id.hotelName);
            hotelDescription = (TextView) v.findViewById(R.id.hotelDescription);
            hotelAddress = (TextView) v.findViewById(R.id.hotelAddress);
            hotelAddressLayout = v.findViewById(R.id.hotelAddressLayout);
            hotelCheckInTime = (TextView) v.findViewById(R.id.hotelCheckInTime);
            hotelCheckInDate = (TextView) v.findViewById(R.id.hotelCheckInDate);
            hotelCheckOutTime = (TextView) v.findViewById(R.id.hotelCheckOutTime);
            hotelCheckOutDate = (TextView) v.findViewById(R.id.hotelCheckOutDate);
            // The check-in and check-out layouts are the hotel fields that mountHotelView
            // null-checks before using.
            hotelCheckinLayout = (LinearLayout) v.findViewById(R.id.hotelCheckinLayout);
            hotelCheckoutLayout = (LinearLayout) v.findViewById(R.id.hotelCheckoutLayout);

            //shuttle
            shuttleContainer = (LinearLayout) v.findViewById(R.id.shuttleContainer);
            shuttleInfosCard = (CardView) v.findViewById(R.id.shuttleInfosCard);
            shuttleTime = (TextView) v.findViewById(R.id.shuttleTime);
            shuttleStart = (TextView) v.findViewById(R.id.shuttleStart);
            shuttleEnd = (TextView) v.findViewById(R.id.shuttleEnd);
            shuttleDriver = (TextView) v.findViewById(R.id.shuttleDriver);
            shuttleCar = (TextView) v.findViewById(R.id.shuttleCar);
            shuttleCarPlate = (TextView) v.findViewById(R.id.shuttleCarPlate);

            //note
            notesContainer = (LinearLayout) v.findViewById(R.id.notesContainer);
            notesCard = (CardView) v.findViewById(R.id.notesCard);
            note = (TextView) v.findViewById(R.id.note);
        }
    }

    /**
     * Links each item kind to the integer view type that RecyclerView sees and to the layout
     * inflated for it. Codes must stay unique, because the lookup below stops at the first match.
     */
    public enum TYPE {
        FLIGHT(1, R.layout.flight_view),
        HOTEL(2, R.layout.hotel_view),
        SHUTTLE(3, R.layout.shuttle_view),
        TICKET(4, R.layout.ticket_view),
        NOTES(5, R.layout.notes_view);

        private int code;
        private int layoutRes;

        TYPE(int code, int layoutRes) {
            this.code = code;
            this.layoutRes = layoutRes;
        }

        public int getCode() {
            return code;
        }

        public int getLayoutRes() {
            return layoutRes;
        }

        /**
         * Scans the constants in declaration order and returns the layout of the first one whose
         * code matches. For example, code 3 yields R.layout.shuttle_view, and a code no constant
         * owns yields 0.
         */
        public static int getLayoutResByCode(int code) {

            int ret = 0;

            for (TYPE type : TYPE.values()) {
                if (type.getCode() == code) {
                    ret = type.getLayoutRes();
                    break;
                }
            }

            return ret;
        }
    }

    /**
     * Base of all list items. The type field selects both the layout and the cast done in
     * onBindViewHolder, so it must match the concrete subclass.
     */
    public static class Data {
        public TYPE type;
    }

    /**
     * Flight item. dateBegin and dateEnd are seconds since the epoch and may be null, in which
     * case their time views are left as they were.
     */
    public static class FlightData extends Data {
        public String airline;
        public String airportBegin;
        public String airportCityBegin;
        public String airportCityEnd;
        public String airportEnd;
        public String confirmation;
        public Long dateBegin;
        public Long dateEnd;
        public Long dateIssue;
        public String eTicket;
        public String gate;
        public String number;
        public String seat;
        public String status;
    }

    /**
     * Hotel item. checkIn and checkOut are seconds since the epoch, and either null or 0 displays
     * as "-".
     */
    public static class HotelData extends Data {
        public String address;
        public Long checkIn;
        public Long checkOut;
        public String description;
        public String name;
    }

    /**
     * Shuttle item. dateBegin is seconds since the epoch and is rendered as one combined
     * date-and-time string.
     */
    public static class ShuttleData extends Data {
        public String arrival;
        public String carModel;
        public Long dateBegin;
        public String departure;
        public String driverName;
        public String licensePlate;
    }

    /**
     * Ticket item. qrCode is the text encoded into the QR image, and event supplies the details
     * shown in the middle of the ticket card.
     */
    public static class TicketData extends Data {
        public Event event;
        public String personName;
        public String qrCode;
        public String ticketEntrance;
        public String ticketName;
    }

    /**
     * Note item, holding the text shown in the note card.
     */
    public static class NoteData extends Data {
        public String note;
    }
}
