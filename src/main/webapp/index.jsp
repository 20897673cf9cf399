Session [<%= session.getId() %>]
