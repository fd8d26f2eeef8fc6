/*
 * Posts contact-form tickets to the tickets endpoint as a JSON body. The body puts the sender's
 * email and display name at the top level, with message, custom field values and attachments
 * nested under "ticket". The proxy is created by getService on first use and then reused.
 */
package com.uservoice.uservoicesdk.service;

import android.content.Context;

import com.google.gson.JsonElement;
import com.uservoice.uservoicesdk.api.ServiceGenerator;
import com.uservoice.uservoicesdk.bean.LocalAttachment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.POST;

/**
 * Sends contact-form tickets. The callback given at construction hears of every ticket's outcome,
 * before the callback given with the ticket.
 */
public class TicketService extends BaseService {

    public interface TicketApi {
        @POST("/api/v1/tickets.json")
        void createTicket(@Body Map<String, Object> ticket, Callback<JsonElement> callback);
    }

    /**
     * This must not be null, because both success and failure call it before the caller's
     * callback.
     */
    private final Callback<JsonElement> mDefaultCallback;
    private TicketApi ticketApi;

    public TicketService(Context context, Callback<JsonElement> defaultCallback) {
        super(context);
        mDefaultCallback = defaultCallback;
    }

    /**
     * attachments must not be null, since the loop iterates it directly; an empty list sends an
     * empty "attachments" array. customFields is put in as given, null included.
     */
    public void createTicket(String email, String name, String message, List<LocalAttachment> attachments,
                             Map<String, String> customFields, final Callback<JsonElement> callback) {
        Map<String, Object> ticket = new HashMap<>();
        ticket.put("message", message);
        ticket.put("custom_field_values", customFields);
        List<Map<String, String>> files = new ArrayList<>();
        // Each attachment becomes a small map of name, content type and data string, which the
        // JSON body carries as an object.
        for (LocalAttachment attachment : attachments) {
            Map<String, String> file = new HashMap<>();
            file.put("name", attachment.getFileName());
            file.put("content_type", attachment.getContentType());
            file.put("data", attachment.getData());
            files.add(file);
        }
        ticket.put("attachments", files);
        Map<String, Object> body = new HashMap<>();
        body.put("email", email);
        body.put("display_name", name);
        body.put("ticket", ticket);
        // The caller's callback is wrapped so the default callback runs first; if the default one
        // throws, the caller's callback is never reached.
        getService().createTicket(body, new Callback<JsonElement>() {
            @Override
            public void success(JsonElement jsonElement, Response response) {
                mDefaultCallback.success(jsonElement, response);
                callback.success(jsonElement, response);
            }

            @Override
            public void failure(RetrofitError error) {
                mDefaultCallback.failure(error);
                callback.failure(error);
            }
        });
    }

    private TicketApi getService() {
        if (ticketApi == null) {
            // Built with the cache flag off on the first call, then returned as is.
            ticketApi = ServiceGenerator.createService(getContext(), false, TicketApi.class, getErrorHandler());
        }
        return ticketApi;
    }
}
