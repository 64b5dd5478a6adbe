/*
 * Models a reply carrying a status string, held in the field statuts, and a user card, both
 * reachable through plain getters and setters.
 */
package com.renrivio.renrivio.httpconnection.responseModel;

public class UserCardResponse {

    private String statuts;
    private UserCard card;

    public String getStatuts() {
        return statuts;
    }

    public void setStatuts(String statuts) {
        this.statuts = statuts;
    }

    public UserCard getCard() {
        return card;
    }

    public void setCard(UserCard card) {
        this.card = card;
    }
}
